// Stand-in for RPSDK (an identity-check service, plain stand-in): no face check can be had here, so every
// verification ends, on the main thread, with the not-verified result AUDIT_NOT.
package com.alibaba.security.rp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RPSDK {

    public enum AUDIT {
        AUDIT_NOT
    }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String code);
    }

    /** Nothing to set up: the stand-in reaches no service. */
    public static void initialize(Context context) {
    }

    public static void startVerifyByNative(String token, Context context, final RPCompletedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuditResult(AUDIT.AUDIT_NOT, AUDIT.AUDIT_NOT.name());
            }
        });
    }
}
