/*
 * Stand-in for Google sign-in: Play services' GoogleAuthUtil, from which the library's
 * GoogleAccountCredential gets the OAuth token that TasksClient sends as "Authorization: Bearer ...".
 * A Robolectric shadow named in src/test/resources/robolectric.properties, so every run and test has
 * it; Play services is not asked, so its availability never comes into question. getToken gives a
 * token for a com.google account on the device. clearToken, which the credential calls when the
 * service refuses a token (401), takes the account's grant back: from then on getToken throws
 * UserRecoverableAuthException with the intent of a consent screen, as Play services does for an
 * account whose access was revoked. Grants belong to the running Application: a new one (each test
 * has its own) starts with none taken back.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class SignIn {
    /** The consent screen's action (no activity answers it here). */
    private static final String ACTION_CONSENT = "host.signin.CONSENT";

    private static final Map<String, String> accountOfToken = new HashMap<>();
    private static final Set<String> refused = new HashSet<>();
    private static Context device;

    private static void on(Context context) {
        if (context.getApplicationContext() != device) {
            device = context.getApplicationContext();
            accountOfToken.clear();
            refused.clear();
        }
    }

    @Implementation
    protected static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        on(context);
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            onDevice |= account.name.equals(accountName);
        if (!onDevice)
            throw new GoogleAuthException("BadUsername");
        if (refused.contains(accountName))
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(ACTION_CONSENT).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
        String token = "token-" + (accountOfToken.size() + 1);
        accountOfToken.put(token, accountName);
        return token;
    }

    @Implementation
    protected static synchronized void clearToken(Context context, String token) {
        on(context);
        refused.add(accountOfToken.get(token));
    }
}
