/*
 * Hands the store's inventory to the purchase screen: keeps it there, hides the progress bar and
 * shows the purchase cards.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.inappbilling.BillingHelper;

class InventoryQueryListener implements BillingHelper.InventoryListener {
    private final PurchaseActivity activity;

    InventoryQueryListener(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryLoaded(BillingHelper.Inventory inventory) {
        activity.inventory = inventory;
        activity.setProgressVisible(false);
        activity.showPurchaseCards();
    }
}
