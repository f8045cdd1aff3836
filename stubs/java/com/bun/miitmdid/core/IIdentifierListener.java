// Stand-in for the device-ID SDK's IIdentifierListener: told whether IDs are supported and who supplies them.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier idSupplier);
}
