// Stand-in for SmartRefreshLayout 1.x's ClassicsHeader: a text line above the content that tells the pull state,
// with the time of the last refresh unless setEnableLastTime(false).
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A plain TextView that shows text only. The library's ClassicsHeader is a layout that holds an
 * arrow image and a progress image beside its text, and it shows its own refresh-finished text,
 * which this stub does not draw.
 */
public class ClassicsHeader extends TextView {
    private boolean enableLastTime = true;
    private boolean refreshing;
    private Date lastTime;

    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (60 * getResources().getDisplayMetrics().density));
        onStateChanged(RefreshState.None);
    }

    public ClassicsHeader setEnableLastTime(boolean enable) {
        enableLastTime = enable;
        onStateChanged(RefreshState.None);
        return this;
    }

    /** Called by SmartRefreshLayout on each state change. */
    public void onStateChanged(RefreshState state) {
        switch (state) {
            case None:
                if (refreshing) {
                    lastTime = new Date();
                    refreshing = false;
                }
                String text = "下拉可以刷新";
                if (enableLastTime && lastTime != null) {
                    text += "\n上次更新 " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(lastTime);
                }
                setText(text);
                break;
            case PullDownToRefresh:
                setText("下拉可以刷新");
                break;
            case ReleaseToRefresh:
                setText("释放立即刷新");
                break;
            case Refreshing:
                refreshing = true;
                setText("正在刷新...");
                break;
            default:
        }
    }
}
