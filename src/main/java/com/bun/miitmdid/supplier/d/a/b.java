/*
 * Keeps all of its state in static fields: a Context, a boolean, one instance of its own type, an
 * a_2, three c content observers, a lock object created up front, and a HandlerThread, a Handler
 * and four strings that all start null. The constructor is private, so instances come only from
 * the native factory a(Context). Every lookup, update and reset method is native.
 */
package com.bun.miitmdid.supplier.d.a;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

// Method bodies are provided by native code.
public class b {
    private static Context a;
    private static boolean b;
    private static b c;
    private static a_2 d;
    private static c e;
    private static c f;
    private static c g;
    private static Object h = new Object();
    private static HandlerThread i = null;
    private static Handler j = null;
    private static String k = null;
    private static String l = null;
    private static String m = null;
    private static String n = null;

    private b() {
    }

    public static native b a(Context context);

    public static native String a(String name, String value);

    private static native void a(Context ctx, int type, String id);

    private native void b(int type, String id);

    static native String access$3800(String value);

    public static native void c();

    static native a_2 access$3900();

    static native Object access$4000();

    private static native void f();

    public native String a(String type);

    public native void a(int type, String id);

    public native boolean a();

    public native String b();

    public native String b(String type);
}
