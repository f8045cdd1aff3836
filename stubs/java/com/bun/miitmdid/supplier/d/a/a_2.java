// Stand-in for the device-ID SDK's type that the given com.bun.miitmdid.supplier.d.a.b holds a field of; the
// given code uses no member of it.
package com.bun.miitmdid.supplier.d.a;

public class a_2 {
}
