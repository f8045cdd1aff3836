/*
 * A ContentObserver built with no Handler. It records its owning b, an int type and a string key,
 * and onChange runs in native code.
 */
package com.bun.miitmdid.supplier.d.a;

import android.database.ContentObserver;

public class c extends ContentObserver {
    private b c;
    private int b;
    private String a;

    public c(b owner, int type, String key) {
        super(null);
        c = owner;
        b = type;
        this.a = key;
    }

    @Override
    public native void onChange(boolean selfChange);
}
