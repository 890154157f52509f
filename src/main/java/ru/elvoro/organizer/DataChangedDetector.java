package ru.elvoro.organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.ViewUpdateListener;
import widget.BaseWidgetProvider;

/**
 * The app's change hub. It hears that calendar or contact data changed (local broadcasts, the
 * calendar job) or that a setting changed, reloads the calendar caches where needed and tells the
 * pages to reload through local broadcasts: {@link #ACTION_DATA_CHANGED} for data,
 * {@link ViewUpdateListener.UpdateReceiver#ACTION_UPDATE} for settings; the home-screen widgets,
 * which hear no local broadcasts, reload their data through {@link BaseWidgetProvider#refreshAllWidgets}.
 */
public class DataChangedDetector extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String ACTION_DATA_CHANGED = "ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED";
    public static final String ACTION_CALENDAR_CHANGED = "ru.elvoro.organizer.events.androidocalendarchanged";

    public enum ChangeType {
        NONE,
        FULL
    }

    private boolean watching;
    private boolean refreshRequested;

    /** Tells the pages and widgets that the app's own data changed. */
    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DATA_CHANGED));
        BaseWidgetProvider.refreshAllWidgets(context);
    }

    public static void notifyChanged(ChangeType type) {
        if (type != ChangeType.NONE) {
            notifyChanged(OrganizerApplication.getContext());
        }
    }

    /** The calendar provider's data changed outside the app: reload the caches, then notify. */
    public static void checkChanges(Context context) {
        EventHelper.reloadCalendars();
        EventHelper.loadReminderEventIds();
        notifyChanged(context);
    }

    /** Asks for one reload of the calendar caches when watching starts. */
    public void requestRefresh() {
        refreshRequested = true;
    }

    public void startWatching() {
        watching = true;
        if (refreshRequested) {
            refreshRequested = false;
            checkChanges(OrganizerApplication.getContext());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!watching) {
            return;
        }
        if (ACTION_CALENDAR_CHANGED.equals(intent.getAction())) {
            checkChanges(context);
        } else {
            notifyChanged(context);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (watching) {
            LocalBroadcastManager.getInstance(OrganizerApplication.getContext())
                    .sendBroadcast(new Intent(ViewUpdateListener.UpdateReceiver.ACTION_UPDATE));
        }
    }
}
