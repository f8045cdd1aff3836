package com.fenvetia.chuangxue.bean;

/**
 * The logged-in user, read by Gson from the login answer's "user".
 */
public class User {
    private String user_id;
    private String mobile_phone;

    public String getUser_id() {
        return user_id;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }
}
