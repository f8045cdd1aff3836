/*
 * A Handler bound to the Looper its caller passes in; it handles messages in native code.
 */
package com.bun.miitmdid.supplier.d.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class b$1 extends Handler {
    b$1(Looper looper) {
        super(looper);
    }

    @Override
    public native void handleMessage(Message msg);
}
