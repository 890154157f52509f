/*
 * Hands the store's inventory to the purchase screen: keeps it there, hides the progress bar and
 * shows the purchase cards.
 */
package ru.elvoro.organizer.view;

import android.view.View;

import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;

class InventoryQueryListener implements BillingHelper.InventoryListener {
    private final PurchaseActivity activity;

    InventoryQueryListener(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryLoaded(BillingHelper.Inventory inventory) {
        activity.inventory = inventory;
        activity.findViewById(R.id.purchase_progressbar).setVisibility(View.INVISIBLE);
        activity.showPurchaseCards();
    }
}
