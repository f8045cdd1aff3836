/*
 * Stores the listener it is built with, then creates a com.b.b.a_2 client from the Context and
 * passes itself in as that client's callback (a_3), so the client can call back into
 * a(com.b.b.a_2). The identifier getters, the support check and shutdown are all native.
 */
package com.bun.miitmdid.supplier.b;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;

// Method bodies are provided by native code.
public class a_2 implements com.b.b.a_2.a_3, com.bun.miitmdid.supplier.a_2 {
    private IIdentifierListener b;
    private com.b.b.a_2 a;

    public a_2(Context context, IIdentifierListener listener) {
        // The listener is stored before the client is created, so it is already set if the client
        // calls back while this constructor is still running.
        this.b = listener;
        a = new com.b.b.a_2(context, this);
    }

    @Override
    public native void a(com.b.b.a_2 client);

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
