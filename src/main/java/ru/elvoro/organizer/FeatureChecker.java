/*
 * The gates of the paid features (the integer resources feature_widgets, feature_guests and
 * feature_profiles). A feature is full when all features are bought (at once or by a subscription)
 * or its set is: set 1 holds the widgets, set 2 the guests and profiles. Until then it is in demo
 * for DEMO_DAYS from the install date, and limited after that. The purchases are read from the store
 * on first use and again by check(): when the purchase screen opens and after a purchase.
 */
package ru.elvoro.organizer;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Calendar;

import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;

public final class FeatureChecker {
    public static final int DEMO_DAYS = 21;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public enum FeatureLevel {
        full, demo, limited
    }

    private static BillingHelper.Inventory purchases;

    private FeatureChecker() {
    }

    /** Reads this user's purchases from the store again. */
    public static void check(Activity activity) {
        purchases = BillingHelper.INSTANCE.getInventory(true);
    }

    private static boolean isBought(int featureId) {
        if (purchases == null) {
            check(null);
        }
        Resources res = OrganizerApplication.getContext().getResources();
        String set = featureId == res.getInteger(R.integer.feature_widgets) ? purchases.getSet1Sku()
                : featureId == res.getInteger(R.integer.feature_guests) || featureId == res.getInteger(R.integer.feature_profiles)
                ? purchases.getSet2Sku() : null;
        return purchases.hasAllFeatures() || purchases.isPurchased(set);
    }

    /** Days left of the demo, counted from the install date; none without one. */
    public static long getDaysLeft(int featureId) {
        Calendar installed = PreferenceHelper.getInstallDate();
        long days = installed == null ? DEMO_DAYS : (System.currentTimeMillis() - installed.getTimeInMillis()) / DAY;
        return Math.max(0, DEMO_DAYS - days);
    }

    /** False only when the feature is limited: not bought, and its demo days are over. */
    public static boolean isDemo(int featureId) {
        return isBought(featureId) || getDaysLeft(featureId) > 0;
    }

    public static FeatureLevel getFeatureLevel(int featureId) {
        return isBought(featureId) ? FeatureLevel.full : isDemo(featureId) ? FeatureLevel.demo : FeatureLevel.limited;
    }

    public static boolean isAvailable(int featureId) {
        return getFeatureLevel(featureId) != FeatureLevel.limited;
    }
}
