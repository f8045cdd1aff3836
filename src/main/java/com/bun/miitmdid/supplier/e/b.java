/*
 * Stores the Context given to its constructor and meets the parent package's supplier interface
 * entirely through native methods: the identifier getters, the support check, listener handling
 * and shutdown.
 */
package com.bun.miitmdid.supplier.e;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;

// Method bodies are provided by native code.
public class b implements com.bun.miitmdid.supplier.a_2 {
    private Context a;

    public b(Context context) {
        this.a = context;
    }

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
