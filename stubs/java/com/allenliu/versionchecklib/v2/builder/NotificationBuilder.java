// Stand-in for versionchecklib v2's NotificationBuilder: the text of the download's notification. The download runs
// in the system DownloadManager, whose notification shows its own icon, so the icon set here is not shown.
package com.allenliu.versionchecklib.v2.builder;

public class NotificationBuilder {
    String contentText;

    public static NotificationBuilder create() {
        return new NotificationBuilder();
    }

    public NotificationBuilder setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public NotificationBuilder setIcon(int icon) {
        return this;
    }
}
