/*
 * Shows the web page whose URL arrives as the href extra in a full-screen WebView. onCreate
 * configures the view through initWebView and loads the page, or closes the screen when href is
 * empty. The lifecycle methods pause and resume the WebView's timers and toggle JavaScript. The
 * back key walks the page history before closing, and onDestroy wipes cache, history and form data
 * before destroying the view.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;

public class WebviewActivity extends BaseAppCompatActivity {

    private WebView web_read;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        web_read = (WebView) findViewById(R.id.web_read);
        String href = getIntent().getStringExtra("href");
        if(!href.equals("")){
            initWebView();
            web_read.loadUrl(href);
        }else{
            toast("数据错误");
            finish();
        }
    }

    private void initWebView() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links stay in this WebView; any other scheme goes to the system
                // as an ACTION_VIEW intent. If no app handles it, startActivity throws, and
                // returning false lets the WebView try the URL itself.
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                        return true;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        };
        web_read.setWebViewClient(webViewClient);
        WebSettings settings = web_read.getSettings();
        settings.setDomStorageEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Cached copies are used whenever present, even if stale; the network is used only on a
        // miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, HTTP resources inside HTTPS pages are allowed; earlier versions
            // allow them by default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    public void onClick(View view) {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        web_read.resumeTimers();
        web_read.onResume();
        // JavaScript runs only while the screen is in the foreground, and onPause switches it off
        // again.
        web_read.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onPause() {
        web_read.onPause();
        // pauseTimers is process-wide, so timers in every WebView of the app stay paused until
        // resumeTimers in onResume.
        web_read.pauseTimers();
        web_read.getSettings().setJavaScriptEnabled(false);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through the page history first, and the screen closes only when no
            // earlier page exists. Returning true consumes the key in both cases.
            if (web_read.canGoBack()) {
                web_read.goBack();
            } else {
                super.onKeyDown(keyCode, event);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onDestroy() {
        // Clearing with true also removes disk cache files, so cached files, history and form data
        // from this session are not kept.
        web_read.clearCache(true);
        web_read.clearHistory();
        web_read.clearFormData();
        web_read.destroy();
        super.onDestroy();
    }
}
