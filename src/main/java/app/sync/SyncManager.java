/*
 * Wraps Android's ContentResolver sync controls for the task provider's authority, always with a
 * "com.google" account built from a stored or given name. requestSync and its two shortcuts queue
 * a sync whose extras carry no entity type, which TaskSyncAdapter.onPerformSync runs as a full
 * sync. The auto-sync helpers read the per-account flag before changing it. scheduleAlarm arms a
 * one-shot widget refresh broadcast.
 */
package app.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.events.AlarmScheduler;
import ru.elvoro.organizer.OnAlarmReceiver;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.provider.TaskProvider;
import widget.BaseWidgetProvider;

public final class SyncManager {

    /**
     * Reads the system's per-account automatic-sync flag for the authority given by
     * TaskProvider.getAuthority.
     */
    public static boolean isAutoSyncEnabled(Context context, @NonNull String accountName) {
        Account googleAccount = new Account(accountName, "com.google");
        return ContentResolver
        .getSyncAutomatically(googleAccount, TaskProvider.getAuthority(context));
    }

    /**
     * Does nothing when no account is saved in preferences. force adds SYNC_EXTRAS_MANUAL, which
     * lets the framework run the sync even when automatic sync is off, and isManuallyRequested
     * adds SYNC_EXTRAS_EXPEDITED so it starts ahead of queued syncs.
     */
    public static void requestSync(Context context, boolean force, boolean isManuallyRequested) {
        final String accountName = PreferenceHelper.getAccount();
        if (accountName == null) {
            return;
        }
        final Account account = new Account(accountName, "com.google");
        final Bundle settingsBundle = new Bundle();
        if (force) {
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }
        if (isManuallyRequested) {
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }
        ContentResolver
            .requestSync(account, TaskProvider.getAuthority(context), settingsBundle);
    }

    /**
     * немедленно полная синхронизация
     */
    public static void requestSyncNow(Context context) {
        requestSync(context, true, true);
    }

    /**
     * лёгкая версия
     */
    public static void requestSyncDefault(Context context) {
        requestSync(context, false, false);
    }

    /** Arms the periodic widget refresh; OnAlarmReceiver refreshes the widgets when it fires and arms it again. */
    public static void scheduleAlarm(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // arming again replaces a pending alarm instead of adding a second one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, OnAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake the device; the delay is DEFAULT_REFRESH_MINUTES times 60_000L in long
        // arithmetic, e.g. 30 minutes gives now plus 1,800,000 ms.
        AlarmScheduler.getAlarmManager(context).set(AlarmManager.RTC,
                System.currentTimeMillis() + BaseWidgetProvider.DEFAULT_REFRESH_MINUTES * 60_000L, alarm);
    }

    /**
     * Writes the flag only when it is currently on.
     */
    public static void disableAutoSync(Context context, String accountName) {
        if (isAutoSyncEnabled(context, accountName)) {
            Account account = new Account(accountName, "com.google");
            ContentResolver
            .setSyncAutomatically(account, TaskProvider.getAuthority(context), false);
        }
    }

    /**
     * A null name is ignored; otherwise the flag is set only when it is currently off.
     */
    public static void enableAutoSync(Context context, @Nullable String accountName) {
        if (accountName == null) {
            return;
        }
        if (!isAutoSyncEnabled(context, accountName)) {
            Account account = new Account(accountName, "com.google");
            ContentResolver
            .setSyncAutomatically(account, TaskProvider.getAuthority(context), true);
        }
    }
}
