/*
 * The app's billing over the store: the products it sells (all features, advert, set 1, set 2, the
 * 6- and 12-month subscriptions, and "<sku>_discount" products that a sale sells in their place),
 * their prices, and this user's purchases. The store is reached as a content provider at
 * STORE_AUTHORITY: "products" lists sku, type ("inapp" or "subs"), price and price_micros;
 * "purchases" lists the sku and state ("purchased" or "pending") of each purchase; call("purchase",
 * sku) buys a product and answers response_code (0 bought, 1 canceled, else an error) and
 * debug_message. Where no store answers, billing is not ready and nothing counts as bought.
 * INSTANCE serves the whole process (the sale message, the feature gates, the full-version check);
 * the purchase screen makes its own with new BillingHelper(activity, callback).
 */
package ru.elvoro.organizer.inappbilling;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.trial.R;

public class BillingHelper {
    public static final String STORE_AUTHORITY = "com.android.vending.billing";
    public static final Uri STORE_URI = Uri.parse("content://" + STORE_AUTHORITY);

    /** The process-wide helper; it asks the store through the application context. */
    public static final BillingHelper INSTANCE = new BillingHelper(null);

    private final Context context;
    private boolean disposed;

    public interface RefreshCallback {
        void onSetupFinished();

        void onSetupFailed(String error);
    }

    public interface InventoryListener {
        void onInventoryLoaded(Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchased();

        void onCanceled();

        void onError(int responseCode, String purchaseResponseString);
    }

    private BillingHelper(Context context) {
        this.context = context;
    }

    /** Sets up billing for a screen; the callback follows on the main thread. */
    public BillingHelper(Activity activity, RefreshCallback callback) {
        this(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (disposed) {
                return;
            }
            if (isReady()) {
                callback.onSetupFinished();
            } else {
                callback.onSetupFailed(activity.getString(R.string.billing_unavailable));
            }
        });
    }

    private ContentResolver resolver() {
        return (context != null ? context : OrganizerApplication.getContext()).getContentResolver();
    }

    /** True when the store answers. */
    public boolean isReady() {
        ContentProviderClient store = resolver().acquireContentProviderClient(STORE_AUTHORITY);
        if (store == null) {
            return false;
        }
        store.close();
        return true;
    }

    /** This user's purchases and, unless ownedOnly, the store's products; empty when the store can't be reached. */
    public Inventory getInventory(boolean ownedOnly) {
        Inventory inventory = new Inventory();
        if (isReady()) {
            if (!ownedOnly) {
                read("products", inventory.products);
            }
            read("purchases", inventory.purchases);
        }
        return inventory;
    }

    public void queryInventory(boolean ownedOnly, InventoryListener listener) {
        listener.onInventoryLoaded(getInventory(ownedOnly));
    }

    private void read(String table, Map<String, ContentValues> rows) {
        try (Cursor cursor = resolver().query(Uri.withAppendedPath(STORE_URI, table), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.put(row.getAsString("sku"), row);
            }
        }
    }

    public void dispose() {
        disposed = true;
    }

    public final class Inventory {
        private final Map<String, ContentValues> products = new HashMap<>();
        private final Map<String, ContentValues> purchases = new HashMap<>();

        public String getAllFeaturesSku() {
            return "all_features";
        }

        public String getAdvertSku() {
            return "advert";
        }

        public String getSet1Sku() {
            return "set1";
        }

        public String getSet2Sku() {
            return "set2";
        }

        public String getSixMonthSku() {
            return "subscription_6_months";
        }

        public String getTwelveMonthSku() {
            return "subscription_12_months";
        }

        /** The store's price text of a product, or null when the store doesn't sell it. */
        public String getPrice(String sku) {
            ContentValues product = products.get(sku);
            return product == null ? null : product.getAsString("price");
        }

        public boolean isSubscriptionSupported() {
            for (ContentValues product : products.values()) {
                if ("subs".equals(product.getAsString("type"))) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasState(String sku, String state) {
            ContentValues purchase = purchases.get(sku);
            return purchase != null && state.equals(purchase.getAsString("state"));
        }

        public boolean isPurchased(String sku) {
            return hasState(sku, "purchased");
        }

        public boolean isPending(String sku) {
            return hasState(sku, "pending");
        }

        /** True when all features are bought, at once or by a subscription. */
        public boolean hasAllFeatures() {
            return isPurchased(getAllFeaturesSku()) || isPurchased(getSixMonthSku()) || isPurchased(getTwelveMonthSku());
        }

        /** A product as it is sold now: during a discount of its kind, with the discounted product's price. */
        public PurchaseDetails getDetails(String sku, PurchaseItems.ItemKind kind) {
            ContentValues product = products.get(sku);
            if (product == null) {
                return null;
            }
            ContentValues discount = kind.discounted ? products.get(sku + "_discount") : null;
            if (discount == null) {
                return new PurchaseDetails(sku, product.getAsString("price"), null, 0);
            }
            long percent = Math.round(100 - 100.0 * discount.getAsLong("price_micros") / product.getAsLong("price_micros"));
            return new PurchaseDetails(sku + "_discount", product.getAsString("price"), discount.getAsString("price"), (int) percent);
        }

        public void purchaseItem(Activity activity, PurchaseDetails details, boolean offerPersonalized, PurchaseListener listener) {
            purchase(activity, details.sku, offerPersonalized, listener);
        }

        /** Buys a product from the store; on success the purchases (and the feature gates) are read again before the listener hears of it. */
        public void purchase(Activity activity, String sku, boolean offerPersonalized, PurchaseListener listener) {
            if (!isReady()) {
                listener.onError(3, activity.getString(R.string.billing_unavailable));
                return;
            }
            Bundle extras = new Bundle();
            extras.putBoolean("offer_personalized", offerPersonalized);
            Bundle answer = resolver().call(STORE_URI, "purchase", sku, extras);
            int responseCode = answer.getInt("response_code");
            if (responseCode == 0) {
                purchases.clear();
                read("purchases", purchases);
                FeatureChecker.check(activity);
                listener.onPurchased();
            } else if (responseCode == 1) {
                listener.onCanceled();
            } else {
                listener.onError(responseCode, answer.getString("debug_message"));
            }
        }
    }

    public static final class PurchaseDetails {
        private final String sku;
        private final String priceText;
        private final String discountPrice;
        private final int discountPercent;

        PurchaseDetails(String sku, String priceText, String discountPrice, int discountPercent) {
            this.sku = sku;
            this.priceText = priceText;
            this.discountPrice = discountPrice;
            this.discountPercent = discountPercent;
        }

        public String getPriceText() {
            return priceText;
        }

        public String getDiscountPrice() {
            return discountPrice;
        }

        public int getDiscountPercent() {
            return discountPercent;
        }
    }
}
