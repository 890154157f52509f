/*
 * Stand-in for the Play licensing client library (not served by any registry), together with the
 * licence server it would ask: here the server is this class itself, and it always refuses. A
 * check asks the "server", hands its answer to the policy, and tells the callback, on the main
 * thread and after the call returns, as the real client does.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final ServerManagedPolicy policy;
    private final String publicKey;
    private Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /** Asks the licence server about this package; the answer reaches the callback later. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        final int response = askServer(context.getPackageName(), publicKey);
        handler.post(() -> {
            policy.processServerResponse(response);
            if (policy.allowAccess()) {
                callback.allow(response);
            } else {
                callback.dontAllow(response);
            }
        });
    }

    /** The licence server's stand-in: no package is licensed here. */
    private static int askServer(String packageName, String publicKey) {
        return ServerManagedPolicy.NOT_LICENSED;
    }

    /** Drops callbacks not yet delivered. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
