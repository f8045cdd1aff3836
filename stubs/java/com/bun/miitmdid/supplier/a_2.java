// Stand-in for the device-ID SDK's supplier interface that the given vendor suppliers in this package implement.
package com.bun.miitmdid.supplier;

import com.bun.miitmdid.core.IIdentifierListener;

public interface a_2 extends IdSupplier {
    void a(IIdentifierListener listener);

    boolean a();

    String getUDID();

    boolean isSupported();

    void shutDown();
}
