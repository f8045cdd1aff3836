// Stand-in for the device-ID SDK's IdSupplier: the advertising IDs handed to an IIdentifierListener.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
