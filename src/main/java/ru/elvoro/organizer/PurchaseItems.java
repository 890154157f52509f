/*
 * The purchase part of the app's settings: the sale of all features. A sale message starts a
 * discount (its start time is kept in the settings) and posts the sale notice; the discount lasts
 * until it is ended, by the purchase screen's countdown or by DiscountRemoverService at its time.
 * The settings part of this class is PreferenceHelper.
 */
package ru.elvoro.organizer;

import android.app.PendingIntent;
import android.content.Context;

import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.PurchaseActivity;

public final class PurchaseItems {
    /** The id of the sale notice and of the task that ends its discount (AppTasks). */
    public static final int SALE_NOTIFICATION_ID = 16;
    /** A discount lasts four days less one second, as the purchase screen counts it down. */
    public static final long DISCOUNT_LENGTH = 345599000L;
    private static final String KEY_DISCOUNT_START = "all_features_discount_start";

    /** How a product is sold: at its regular price, or discounted since startTime. */
    public static final class ItemKind {
        public static final ItemKind REGULAR = new ItemKind(false, 0);

        public final boolean discounted;
        public final long startTime;

        private ItemKind(boolean discounted, long startTime) {
            this.discounted = discounted;
            this.startTime = startTime;
        }
    }

    private PurchaseItems() {
    }

    public static ItemKind getAllFeaturesKind() {
        long start = PreferenceHelper.getLongPref(KEY_DISCOUNT_START, 0);
        return start == 0 ? ItemKind.REGULAR : new ItemKind(true, start);
    }

    public static void endDiscount(ItemKind kind) {
        if (kind.discounted) {
            PreferenceHelper.getPreferences().edit().remove(KEY_DISCOUNT_START).apply();
        }
    }

    /** A sale is worth a notice when no discount runs and all features aren't bought yet. */
    public static boolean shouldNotifySale() {
        return !getAllFeaturesKind().discounted && !BillingHelper.INSTANCE.getInventory(true).hasAllFeatures();
    }

    /** Starts the discount, posts the sale notice that opens the purchase screen and has the discount ended at its time. */
    public static void notifySale() {
        Context context = OrganizerApplication.getContext();
        long start = System.currentTimeMillis();
        PreferenceHelper.setLongPref(KEY_DISCOUNT_START, start);
        PendingIntent open = PendingIntent.getActivity(context, SALE_NOTIFICATION_ID, PurchaseActivity.createIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper2.postNotification(context, NotificationHelper.Companion.createBuilder(context, "other_notifications")
                .setSmallIcon(R.drawable.ic_stat_notification_alert_icon)
                .setContentTitle(context.getString(R.string.sale_notification_title))
                .setContentText(context.getString(R.string.sale_notification_text))
                .setContentIntent(open)
                .setAutoCancel(true), SALE_NOTIFICATION_ID, true);
        DiscountRemoverService.Companion.schedule(context, start + DISCOUNT_LENGTH);
    }
}
