/*
 * Android's sync manager, as far as the app uses it (Robolectric only records sync requests): a
 * shadow of ContentResolver whose requestSync, besides recording the request, runs it as Android
 * does. A request that is not manual runs only while automatic sync is on for its account and
 * authority. The service that the manifest declares for android.content.SyncAdapter, whose
 * sync-adapter XML names that authority and account type, is bound, and the sync is started
 * through its ISyncAdapter binder; syncs run one after another. await() waits for the syncs
 * requested so far and gives their results. Runs that want syncs to run name it in
 * @Config(shadows = ...).
 */
package host;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncRunner extends ShadowContentResolver {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final ExecutorService syncs = Executors.newSingleThreadExecutor();
    private static final List<SyncResult> results = new ArrayList<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)
                && !ContentResolver.getSyncAutomatically(account, authority))
            return;
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo found : context.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            if (!serves(context, found.serviceInfo.metaData.getInt("android.content.SyncAdapter"), account, authority))
                continue;
            IBinder binder;
            try {
                binder = Robolectric.buildService(Class.forName(found.serviceInfo.name).asSubclass(Service.class), bind)
                        .create().get().onBind(bind);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Bundle copy = new Bundle(extras);
            syncs.submit(() -> run(ISyncAdapter.Stub.asInterface(binder), account, authority, copy));
        }
    }

    private static boolean serves(Context context, int xml, Account account, String authority) {
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            return authority.equals(parser.getAttributeValue(ANDROID, "contentAuthority"))
                    && account.type.equals(parser.getAttributeValue(ANDROID, "accountType"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean run(ISyncAdapter adapter, Account account, String authority, Bundle extras) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                synchronized (results) {
                    results.add(result);
                }
                done.countDown();
            }
        }, authority, account, extras);
        ShadowBinder.reset();
        return done.await(60, TimeUnit.SECONDS);
    }

    /** Waits until the syncs requested so far have finished; returns the results of those finished since the last call. */
    public static List<SyncResult> await() throws Exception {
        syncs.submit(() -> { }).get(60, TimeUnit.SECONDS);
        synchronized (results) {
            List<SyncResult> finished = new ArrayList<>(results);
            results.clear();
            return finished;
        }
    }
}
