package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import host.BillingStore;
import host.Host;
import ru.elvoro.organizer.DbdFirebaseMessagingService;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.inappbilling.CLS;
import ru.elvoro.organizer.trial.R;

/** The purchase screen over the store stand-in, the sale message and the demo gates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class PurchaseActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The gates keep the purchases they read; later tests find them unpaid again. */
    @After
    public void forgetPurchases() {
        ShadowContentResolver.reset();
        FeatureChecker.check(null);
    }

    private PurchaseActivity openPurchase() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String buyText(PurchaseActivity activity, int card) {
        return ((Button) activity.findViewById(card).findViewById(R.id.buy_button)).getText().toString();
    }

    @Test
    public void showsTheCardsWithTheStorePricesAndTheTwelveMonthChoiceChecked() {
        PurchaseActivity activity = openPurchase();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_content).getVisibility());
        assertEquals("$4.99", buyText(activity, R.id.purchase_all_card));
        assertEquals("$0.99", buyText(activity, R.id.purchase_advert_card));
        assertEquals("$1.99", buyText(activity, R.id.purchase_set1_card));
        assertEquals("$2.49", buyText(activity, R.id.purchase_set2_card));
        RadioButton six = activity.findViewById(R.id.subscription_6);
        RadioButton twelve = activity.findViewById(R.id.subscription_12);
        assertEquals("6 months for $1.49", six.getText().toString());
        assertFalse(six.isChecked());
        assertTrue(twelve.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel_subscription_button).getVisibility());
    }

    @Test
    public void aPurchaseAttemptEndsUnpaidWithTheStoreError() {
        PurchaseActivity activity = openPurchase();

        activity.findViewById(R.id.purchase_set1_card).findViewById(R.id.buy_button).performClick();

        assertEquals("The purchase failed: This store takes no payment (3)", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.inventory.isPurchased(activity.inventory.getSet1Sku()));
        assertEquals("$1.99", buyText(activity, R.id.purchase_set1_card));
        assertEquals(FeatureChecker.FeatureLevel.demo, FeatureChecker.getFeatureLevel(app.getResources().getInteger(R.integer.feature_widgets)));
        assertFalse(OrganizerApplication.isFullVersion());
    }

    @Test
    public void withoutAStoreTheScreenOffersARetry() {
        ShadowContentResolver.reset();
        PurchaseActivity activity = openPurchase();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.billing_unavailable), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_content).getVisibility());
    }

    private static void deliverSale(String minVersionCode) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "/topics/sale").putExtra("MinVersionCode", minVersionCode);
        FirebaseMessagingService service = Robolectric.buildService(DbdFirebaseMessagingService.class).create().get();
        service.handleIntent(message);
    }

    @Test
    public void aSaleMessagePostsTheNoticeAndDiscountsAllFeaturesForFourDays() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        deliverSale("2");
        assertNull(shadowOf(notifications).getNotification(PurchaseItems.SALE_NOTIFICATION_ID));

        deliverSale("1");
        assertEquals(app.getString(R.string.sale_notification_title),
                shadowOf(shadowOf(notifications).getNotification(PurchaseItems.SALE_NOTIFICATION_ID)).getContentTitle());
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertTrue(Math.abs(PurchaseItems.DISCOUNT_LENGTH - 3600_000L - job.getMinLatencyMillis()) < 60_000L);

        PurchaseActivity activity = openPurchase();
        assertNull(shadowOf(notifications).getNotification(PurchaseItems.SALE_NOTIFICATION_ID));
        assertEquals("$4.99\n$2.99", buyText(activity, R.id.purchase_all_card));
        assertTrue(((TextView) activity.findViewById(R.id.buy_discount)).getText().toString().startsWith("Discount 40%\n3:23:59:"));
    }

    /** The store after a purchase of all features: the stand-in as a test alone may set it, paid. */
    static class PaidStore extends BillingStore {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if ("products".equals(uri.getLastPathSegment()))
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            MatrixCursor purchases = new MatrixCursor(new String[]{"sku", "state"});
            purchases.addRow(new Object[]{"all_features", "purchased"});
            return purchases;
        }
    }

    @Test
    public void theGlassShowsTheDemoMarkUntilTheDemoEndsAndGoesWhenPaid() {
        PurchaseActivity activity = openPurchase();
        int widgets = app.getResources().getInteger(R.integer.feature_widgets);

        DemoGlassView glass = new DemoGlassView(activity, null, 0, widgets);
        assertEquals(View.VISIBLE, glass.getVisibility());
        assertTrue(((DemoMark) glass.getChildAt(1)).isDemo());
        assertFalse(glass.getChildAt(0).hasOnClickListeners());

        Calendar installed = Calendar.getInstance();
        installed.add(Calendar.DAY_OF_MONTH, -FeatureChecker.DEMO_DAYS);
        PreferenceHelper.setInstallDate(installed);
        glass = new DemoGlassView(activity, null, 0, widgets);
        glass.getChildAt(0).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ShadowContentResolver.registerProviderInternal(BillingHelper.STORE_AUTHORITY, new PaidStore());
        FeatureChecker.check(activity);
        assertTrue(OrganizerApplication.isFullVersion());
        assertEquals(View.INVISIBLE, new DemoGlassView(activity, null, 0, widgets).getVisibility());
    }

    @Test
    public void theLicenceCheckSendsACopySignedWithATamperingCertificateToThePurchaseScreen() {
        PurchaseActivity activity = openPurchase();
        CLS.instance.check(activity);
        assertFalse(activity.isFinishing());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(OrganizerApplication.CERT_SIGNATURE_B)};
        OrganizerApplication.signatureValid = null;
        CLS.instance.check(activity);
        assertTrue(activity.isFinishing());
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
