/*
 * Opens the purchase screen from the demo marks, the locked-feature glass and checkboxes, and the
 * licence check.
 */
package ru.elvoro.organizer;

import android.content.Context;

import ru.elvoro.organizer.view.PurchaseActivity;

public final class PurchaseHelper {
    private PurchaseHelper() {
    }

    public static void openPurchase(Context context) {
        context.startActivity(PurchaseActivity.createIntent(context));
    }
}
