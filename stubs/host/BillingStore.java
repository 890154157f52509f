/*
 * Stand-in for the app store's billing service, which cannot be had here. It answers the app's
 * BillingHelper at BillingHelper.STORE_AUTHORITY: "products" lists what the app sells with prices,
 * "purchases" lists this user's purchases - none, as nothing is ever paid - and call("purchase", sku)
 * refuses every purchase with BILLING_UNAVAILABLE (3), as this store takes no payment.
 * Host.install registers it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

public class BillingStore extends ContentProvider {
    private static final Object[][] PRODUCTS = {
            {"all_features", "inapp", "$4.99", 4_990_000L},
            {"all_features_discount", "inapp", "$2.99", 2_990_000L},
            {"advert", "inapp", "$0.99", 990_000L},
            {"set1", "inapp", "$1.99", 1_990_000L},
            {"set2", "inapp", "$2.49", 2_490_000L},
            {"subscription_6_months", "subs", "$1.49", 1_490_000L},
            {"subscription_12_months", "subs", "$2.49", 2_490_000L},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("products".equals(uri.getLastPathSegment())) {
            MatrixCursor products = new MatrixCursor(new String[]{"sku", "type", "price", "price_micros"});
            for (Object[] product : PRODUCTS)
                products.addRow(product);
            return products;
        }
        return new MatrixCursor(new String[]{"sku", "state"});
    }

    @Override
    public Bundle call(String method, String sku, Bundle extras) {
        Bundle answer = new Bundle();
        answer.putInt("response_code", 3);
        answer.putString("debug_message", "This store takes no payment");
        return answer;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
