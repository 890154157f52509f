/*
 * Stand-in for the Play licensing client library: the policy that keeps the licence server's last
 * answer (in obfuscated preferences) and allows access only while that answer is "licensed".
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy {
    public static final int LICENSED = 1;
    public static final int NOT_LICENSED = 2;
    private static final String PREFS = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String KEY_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    void processServerResponse(int response) {
        preferences.edit().putString(KEY_RESPONSE, obfuscator.obfuscate(String.valueOf(response), KEY_RESPONSE)).apply();
    }

    boolean allowAccess() {
        final String stored = preferences.getString(KEY_RESPONSE, null);
        return stored != null && String.valueOf(LICENSED).equals(obfuscator.unobfuscate(stored, KEY_RESPONSE));
    }
}
