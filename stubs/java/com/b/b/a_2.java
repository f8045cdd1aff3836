// Stand-in for the device-ID SDK's service client that the given com.bun.miitmdid.supplier.b.a_2 creates with
// itself as the a_3 callback. The stand-in reaches no vendor service, so it never calls back.
package com.b.b;

import android.content.Context;

public class a_2 {

    public interface a_3 {
        void a(a_2 client);
    }

    public a_2(Context context, a_3 callback) {
    }
}
