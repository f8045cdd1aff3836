// Stand-in for ShareSDK's Platform: the sharing target a PlatformActionListener is told about. Here that is the
// system share sheet, which does not say which app the user picked.
package cn.sharesdk.framework;

public class Platform {
    public static final int ACTION_SHARE = 9;
}
