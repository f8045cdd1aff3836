/*
 * Holds app-wide settings and shared mutable state; BASE_URL can be overridden through the
 * "chuangxue.base_url" system property, and user is filled by the screens.
 */
package com.fenvetia.chuangxue.utils;

import com.fenvetia.chuangxue.bean.User;

public class Constants {
    public static final String BASE_URL = System.getProperty("chuangxue.base_url", "https://app.example/index.php/");
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static Boolean isLogin = false;//用户是否登录为false
    public static String LOCATION = "未定位";//用户所有位置
    public static User user = null;
    public static Double latitude;//纬度
    public static Double longitude;//经度
}
