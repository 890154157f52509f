/*
 * Tasks that run at a set time, by the id of the notice they belong to: DiscountRemoverService runs
 * them when a discount's time is up. Each removes its notice; the sale notice's task also ends the
 * all-features discount.
 */
package ru.elvoro.organizer;

import android.content.Context;

public final class AppTasks {
    private AppTasks() {
    }

    public static void run(Context context, int id) {
        NotificationHelper2.cancelNotification(context, id);
        if (id == PurchaseItems.SALE_NOTIFICATION_ID) {
            PurchaseItems.endDiscount(PurchaseItems.getAllFeaturesKind());
        }
    }
}
