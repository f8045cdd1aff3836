// Stand-in for the device-ID SDK's MdidSdk (a device-ID service, plain stand-in): no vendor ID service can be
// reached here, so InitSdk answers "unsupported device" and never calls the listener.
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdk {
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public int InitSdk(Context context, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
