/*
 * Receives Firebase push messages and, for those from the sale topic, may show a sale notice
 * through PurchaseItems. Checks run in order: billing ready, a numeric MinVersionCode present,
 * installed version not older, and PurchaseItems allowing a notice; any failed check drops the
 * message silently.
 */
package ru.elvoro.organizer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.elvoro.organizer.inappbilling.BillingHelper;

public class DbdFirebaseMessagingService extends FirebaseMessagingService {
    // Acts on a sale message only if the installed version is at least the message's "MinVersionCode".
    private void checkMinVersion(RemoteMessage remoteMessage) {
        if (!BillingHelper.INSTANCE.isReady()) return;

        if (!remoteMessage.getData().containsKey("MinVersionCode")) return;
        String minVersionCodeString = remoteMessage.getData().get("MinVersionCode");
        if (minVersionCodeString == null) return;

        int minVersionCode;
        try {
            minVersionCode = Integer.parseInt(minVersionCodeString);
        } catch (NumberFormatException ex) {
            return;
        }

        // For example, MinVersionCode "120" with installed version 119 returns here, while 120 or
        // higher goes on.
        if (minVersionCode > OrganizerApplication.getVersionCode()) {
            return;
        }

        if (!PurchaseItems.shouldNotifySale()) {
            return;
        }
        PurchaseItems.notifySale();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if ("/topics/sale".equals(remoteMessage.getFrom())) {
            checkMinVersion(remoteMessage);
        }
    }
}
