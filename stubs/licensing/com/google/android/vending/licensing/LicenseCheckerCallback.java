/* Stand-in for the Play licensing client library: the answer of a licence check (see LicenseChecker). */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
