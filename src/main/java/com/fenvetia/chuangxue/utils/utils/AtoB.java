package com.fenvetia.chuangxue.utils.utils;

import android.util.Base64;

public class AtoB {
    /**
     * The request password sent beside a user id or a phone number: Base64 of the text.
     */
    public static String encode(String text) {
        return Base64.encodeToString(String.valueOf(text).getBytes(), Base64.NO_WRAP);
    }
}
