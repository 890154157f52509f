/*
 * The licence check of the screens built on StylableActivity: a copy that is not signed as the
 * official one, or is signed with a certificate of a tampered copy (OrganizerApplication's
 * signature helpers), is not licensed: the screen closes and the purchase screen opens instead.
 */
package ru.elvoro.organizer.inappbilling;

import android.app.Activity;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PurchaseHelper;

public final class CLS {
    public static final CLS instance = new CLS();

    private CLS() {
    }

    public void check(Activity activity) {
        if (!OrganizerApplication.isOfficialSignature() || OrganizerApplication.isTampered()) {
            PurchaseHelper.openPurchase(activity);
            activity.finish();
        }
    }
}
