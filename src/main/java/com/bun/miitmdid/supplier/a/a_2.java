/*
 * Holds a Context and four strings that start out empty. Every other member is native, including
 * the three static helpers that take an instance, so identifier lookup, the support check,
 * listener handling and shutdown all run in native code. The class meets the parent package's
 * supplier interface only through those native methods.
 */
package com.bun.miitmdid.supplier.a;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;

// Method bodies are provided by native code.
public class a_2 implements com.bun.miitmdid.supplier.a_2 {
    /**
     * These four start as empty strings, not null.
     */
    private String b = "";
    private String c = "";
    private String d = "";
    private String e = "";
    private Context a;

    public a_2(Context context) {
        this.a = context;
    }

    static native Context access$3800(a_2 supplier);

    static native String access$3900(a_2 supplier, String value);

    static native String access$4000(a_2 supplier);

    @Override
    public native void a(IIdentifierListener listener);

    @Override
    public native boolean a();

    @Override
    public native String getAAID();

    @Override
    public native String getOAID();

    @Override
    public native String getUDID();

    @Override
    public native String getVAID();

    @Override
    public native boolean isSupported();

    @Override
    public native void shutDown();
}
