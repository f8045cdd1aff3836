// Stand-in for ShareSDK's OnekeyShare (a sharing service, plain stand-in): show() hands the title, text, link and
// image to the system share sheet (an ACTION_SEND chooser; the image goes through the media store) and reports
// onComplete to the callback, or onError when no app can take the share. No account sign-in is involved, so
// disableSSOWhenAuthorize changes nothing.
package cn.sharesdk.onekeyshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private String title;
    private String text;
    private String url;
    private Bitmap image;
    private PlatformActionListener callback;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImagePath(String imagePath) {
        image = BitmapFactory.decodeFile(imagePath);
    }

    public void setImageData(Bitmap image) {
        this.image = image;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        StringBuilder body = new StringBuilder();
        for (String part : new String[]{text, url}) {
            if (part != null) {
                body.append(body.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        String imageUri = image == null ? null
                : MediaStore.Images.Media.insertImage(context.getContentResolver(), image, title, text);
        if (imageUri != null) {
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        }
        Platform platform = new Platform();
        try {
            context.startActivity(Intent.createChooser(send, title));
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(platform, Platform.ACTION_SHARE, e);
            }
            return;
        }
        if (callback != null) {
            callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
