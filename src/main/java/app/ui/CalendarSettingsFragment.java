/*
 * Calendar settings screen built from a preference XML resource. onCreate looks up each
 * preference, attaches click and change listeners, and fills the account, calendar, week-start and
 * first-week lists from PreferenceHelper and EventHelper. A shared-preference listener is
 * registered in onCreate and removed in onDestroy. It reacts to stored changes by updating
 * summaries, clearing DateTimeUtils caches, rescheduling alarms or restarting sync. onResume
 * refills the calendars and days off. Static helpers forward to instance fields and methods so the
 * anonymous listeners can reach them.
 */
package app.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.common.collect.Lists;

import app.account.TaskRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.FontSizes;
import app.core.ThemeColors;
import app.time.TimeZones;

import app.sync.SyncManager;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.IntentHelper;
import ru.elvoro.organizer.NotificationHelper;
import ru.elvoro.organizer.OnBootReceiver;
import ru.elvoro.organizer.OnMidnightAlertReceiver;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.ThemeHelper;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ListPreferenceMultiSelect;
import ru.elvoro.organizer.view.PermissionActivity;

@SuppressWarnings("deprecation")
public class CalendarSettingsFragment extends PreferenceFragment
{
    /**
     * Set in onAttach and read by the change listener for sync, alarm and theme calls; it is null
     * until the fragment is attached.
     */
    public Context context;
    /**
     * Formats the full weekday names for the first-day list in populateFirstDayOfWeek.
     */
    public final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    public ListPreference firstDayPref;
    public ListPreference daysInFirstWeekPref;
    public Preference feedbackPref;
    public Preference licensePref;
    public Preference privacyPolicyPref;
    public ListPreference colorThemePref;
    public ListPreference defaultReminderPref;
    public ListPreference textSizePref;
    public ListPreference accountPref;
    public Preference noCalendarsPref;
    public MultiSelectListPreference activeCalendarsPref;
    public ListPreference defaultCalendarPref;
    public ListPreferenceMultiSelect daysOffPref;

    /**
     * Runs when the no-calendars entry is clicked. The dialog's positive button opens the system
     * sync settings, and the negative button only closes it. Returning true marks the click as
     * handled.
     */
    public final Preference.OnPreferenceClickListener calendarsNotFoundClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference arg0)
        {
            new AlertDialog.Builder(CalendarSettingsFragment.this.getActivity())
                    .setIcon(ThemeColors.forCurrentTheme().alertIcon)
                    .setTitle(R.string.preferences_calendars_not_found_title).setMessage(R.string.preferences_calendars_not_found)
                    .setPositiveButton(R.string.menu_preferences, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int arg1)
                        {
                            Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                            CalendarSettingsFragment.this.startActivity(intent);

                        }
                    }).setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1)
                        {
                        }
                    }).setCancelable(true).create().show();
            return true;
        }
    };
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // On an account change, the summary, account setup, auto sync and boot-time schedule
            // all follow the new account. A sync is requested here only when
            // PermissionActivity.start returns false.
            if (key.equals(getString(R.string.pref_account_key)))
            {
                String account = PreferenceHelper.getAccount();
                getAccountPref(CalendarSettingsFragment.this).setSummary(account);
                PreferenceHelper.initAccount(getActivity(), account);
                SyncManager.enableAutoSync(context, account);
                OnBootReceiver.reschedule(context);
                if (!PermissionActivity.start(getActivity(), account))
                {
                    SyncManager.requestSync(context, true, true);
                }
            }
            // Birthday reminders use the midnight alarm, so the alarm is rescheduled whenever this
            // setting changes.
            if (key.equals(getString(R.string.pref_remindbirthdays_key)))
            {
                OnMidnightAlertReceiver.schedule(getAttachedContext(CalendarSettingsFragment.this));
            }
            if (key.equals(getString(R.string.pref_default_calendar_key)))
            {
                refreshDefaultCalendar(CalendarSettingsFragment.this);
            }
            // The summary shows the chosen entry's label, not the stored value.
            if (key.equals(getString(R.string.pref_default_reminder_key)))
            {
                getDefaultReminderPref(CalendarSettingsFragment.this).setSummary(defaultReminderPref.getEntry());
            }
            if (key.equals(getString(R.string.pref_colortheme_key)))
            {
                getColorThemePref(CalendarSettingsFragment.this).setSummary(colorThemePref.getEntry());
                // The theme resource is resolved from the stored color theme and handed to
                // ThemeHelper.
                ThemeHelper.setCurrentTheme(PreferenceHelper.getThemeResource(context, PreferenceHelper.getColorTheme()));
            }
            if (key.equals(getString(R.string.pref_textsize_key)))
            {
                getTextSizePref(CalendarSettingsFragment.this).setSummary(textSizePref.getEntry());
                // Text metrics are re-run so they follow the new size setting.
                FontSizes.initTextMetrics();
            }

            // Date caches are cleared before the summary refresh, because both the first day and
            // the first-week length change how dates fall into weeks.
            if (key.equals(getString(R.string.pref_first_day_of_week_key)))
            {
                DateTimeUtils.clearCaches();
                refreshFirstDay(CalendarSettingsFragment.this);
            }

            if (key.equals(getString(R.string.pref_days_in_first_week_key)))
            {
                DateTimeUtils.clearCaches();
                refreshDaysInFirstWeek(CalendarSettingsFragment.this);
            }

            // Days off only clear the caches; this preference has no summary to update here.
            if (key.equals(getString(R.string.pref_days_off_key)))
            {
                DateTimeUtils.clearCaches();
            }
        }
    };

    /**
     * Change handler for the active-calendars list. Returning true lets the preference store the
     * new set.
     */
    public static boolean onActiveCalendarsChanged(Preference preference, Object newValue)
    {
        return saveCalendarVisibility(preference, newValue);
    }

    /**
     * These static accessors and refresh helpers take the fragment explicitly and only read its
     * fields or call its methods; the listeners pass CalendarSettingsFragment.this.
     */
    public static ListPreference getColorThemePref(CalendarSettingsFragment CalendarSettingsFragment)
    {
        return CalendarSettingsFragment.colorThemePref;
    }

    public static Context getAttachedContext(CalendarSettingsFragment CalendarSettingsFragment)
    {
        return CalendarSettingsFragment.context;
    }

    public static ListPreference getDefaultReminderPref(CalendarSettingsFragment CalendarSettingsFragment)
    {
        return CalendarSettingsFragment.defaultReminderPref;
    }

    public static ListPreference getAccountPref(CalendarSettingsFragment CalendarSettingsFragment)
    {
        return CalendarSettingsFragment.accountPref;
    }

    public static ListPreference getTextSizePref(CalendarSettingsFragment CalendarSettingsFragment)
    {
        return CalendarSettingsFragment.textSizePref;
    }

    public static void refreshDaysInFirstWeek(CalendarSettingsFragment CalendarSettingsFragment)
    {
        CalendarSettingsFragment.updateDaysInFirstWeekSummary();
    }

    public static void refreshFirstDay(CalendarSettingsFragment CalendarSettingsFragment)
    {
        CalendarSettingsFragment.updateFirstDaySummary();
    }

    public static void refreshDefaultCalendar(CalendarSettingsFragment CalendarSettingsFragment)
    {
        CalendarSettingsFragment.updateDefaultCalendarSummary();
    }

    /**
     * newValue is the set of chosen calendar ids as strings, matching the entry values built in
     * populateCalendars. Every known calendar is made visible exactly when its id is in the set.
     * With {"3"} and calendars 3 and 5, calendar 3 is shown and 5 is hidden. An empty set hides
     * all of them.
     */
    public static boolean saveCalendarVisibility(Preference preference, Object newValue)
    {
        @SuppressWarnings("unchecked")
        final Set<String> ids = (Set<String>) newValue;
        final Iterable<Calendar> alreadyAdded = EventHelper.getCalendars();

        for (Calendar calendar : alreadyAdded)
        {
            final boolean visible = ids.contains(Long.toString(calendar.calendarId));
            EventHelper.setCalendarVisible(calendar.calendarId, visible);
        }
        return true;
    }

    /**
     * Account names serve as both labels and values, so the stored value is the account name
     * itself. The summary shows whatever PreferenceHelper returns, even if that name is not in the
     * list.
     */
    public final void populateAccounts()
    {
        Account[] list = TaskRepository.getGoogleAccounts(getActivity());
        String[] listString = new String[list.length];
        for (int i = 0; i <= listString.length - 1; i++)
        {
            listString[i] = list[i].name;
        }
        accountPref.setValue(PreferenceHelper.getAccount());
        accountPref.setEntries(listString);
        accountPref.setEntryValues(listString);
        accountPref.setSummary(PreferenceHelper.getAccount());
    }

    public final void populateCalendars()
    {
        // This unattached TextView is created only to read the default text color for the calendar
        // titles.
        TextView view = new TextView(getActivity());
        List<Calendar> calendars = Lists.newArrayList(EventHelper.getCalendars());

        CharSequence[] entries = new CharSequence[calendars.size()];
        CharSequence[] values = new CharSequence[calendars.size()];
        Set<String> selected = new HashSet<>();
        for (int i = 0; i < calendars.size(); i++)
        {
            Calendar calendar = calendars.get(i);
            entries[i] = calendar.formatTitleWithAccount(view.getCurrentTextColor());
            // Values are calendar ids as strings, and visible calendars start out checked.
            values[i] = Long.toString(calendar.calendarId);
            if (calendar.visible)
            {
                selected.add(Long.toString(calendar.calendarId));
            }
        }
        activeCalendarsPref.setEntries(entries);
        activeCalendarsPref.setEntryValues(values);
        activeCalendarsPref.setValues(selected);

        PreferenceGroup category = (PreferenceGroup) findPreference(getString(R.string.pref_calendars_group_key));
        // Removing before adding keeps the no-calendars entry from being added twice, since this
        // method runs in both onCreate and onResume. The entry appears only when the list is
        // empty.
        category.removePreference(noCalendarsPref);
        if (calendars.size() <= 0)
        {
            category.addPreference(noCalendarsPref);
        }

        // The default and active calendar entries are shown only while a default calendar id
        // exists; otherwise both stay hidden.
        category.removePreference(defaultCalendarPref);
        category.removePreference(activeCalendarsPref);

        if (EventHelper.getDefaultCalendarId() != null)
        {
            category.addPreference(defaultCalendarPref);
            category.addPreference(activeCalendarsPref);
        }
    }

    /**
     * Builds eight choices. Index 0 is the system default, and indices 1 to 7 use the number as
     * both label and value, giving the values "8", "1", … "7".
     */
    public final void populateDaysInFirstWeek()
    {
        String[] entries = new String[8];
        String[] values = new String[8];

        // value 8 stands for the system default
        entries[0] = getString(R.string.pref_system_default_value);
        values[0] = String.valueOf(8);

        for (int i = 1; i < 8; i++)
        {
            values[i] = String.valueOf(i);
            entries[i] = values[i];
        }

        daysInFirstWeekPref.setValue(String.valueOf(PreferenceHelper.getDaysInFirstWeek()));
        daysInFirstWeekPref.setEntries(entries);
        daysInFirstWeekPref.setEntryValues(values);
        updateDaysInFirstWeekSummary();
    }

    /**
     * Maps the stored number to its label through the entry index. A stored 8 finds index 0 and
     * shows the system-default text; a stored 4 finds index 4 and shows "4".
     */
    public final void updateDaysInFirstWeekSummary()
    {
        int daysInFirstWeek = PreferenceHelper.getDaysInFirstWeek();
        int index = daysInFirstWeekPref.findIndexOfValue(String.valueOf(daysInFirstWeek));
        CharSequence name = daysInFirstWeekPref.getEntries()[index].toString();
        daysInFirstWeekPref.setSummary(name);
    }

    /**
     * Lists seven weekdays starting at the configured first day. Values are Calendar.DAY_OF_WEEK
     * numbers, where 1 is Sunday. With Monday (2) first, the values run "2", "3", "4", "5", "6",
     * "7", "1", so the order on screen follows the week start while each weekday keeps a fixed
     * value.
     */
    public final void populateDaysOff()
    {
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();

        int firstDayOfWeek = DateTimeUtils.getFirstDayOfWeek();
        SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE");
        dayNameFormat.setTimeZone(TimeZones.getDefaultZone());

        java.util.Calendar calendar = DateTimeUtils.getTodayUtcCalendar();
        // Moves to the first day within the current week; the loop then steps forward one day at a
        // time through the other six.
        calendar.set(java.util.Calendar.DAY_OF_WEEK, firstDayOfWeek);

        for (int i = 0; i < 7; ++i)
        {
            String name = dayNameFormat.format(calendar.getTime());
            int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);
            names.add(name);
            values.add(String.valueOf(dayOfWeek));
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }

        // The stored days off are joined into one string, which is the form this multi-select
        // preference holds as its value.
        daysOffPref.setValue(ListPreferenceMultiSelect.join(Arrays.asList(PreferenceHelper.getDaysOff()), null));
        daysOffPref.setEntries(names.toArray(new CharSequence[0]));
        daysOffPref.setEntryValues(values.toArray(new CharSequence[0]));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        firstDayPref = (ListPreference) findPreference(getString(R.string.pref_first_day_of_week_key));
        daysInFirstWeekPref = (ListPreference) findPreference(getString(R.string.pref_days_in_first_week_key));

        Preference p = findPreference(getString(R.string.pref_preferences_alerts_android_o_key));
        // The alerts entry opens the system notification settings for this app's channel.
        p.setOnPreferenceClickListener(this::onAlertsOptionClick);

        activeCalendarsPref = (MultiSelectListPreference) findPreference(getString(R.string.pref_active_calendars_key));
        activeCalendarsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return onActiveCalendarsChanged(preference, newValue);
            }
        });
        defaultReminderPref = (ListPreference) findPreference(getString(R.string.pref_default_reminder_key));

        defaultCalendarPref = (ListPreference) findPreference(getString(R.string.pref_default_calendar_key));
        // Runs right after defaultCalendarPref is found, since both the summary and the entries
        // are written to it.
        populateDefaultCalendar();

        defaultReminderPref.setSummary(defaultReminderPref.getEntry());

        accountPref = (ListPreference) findPreference(getString(R.string.pref_account_key));

        daysOffPref = (ListPreferenceMultiSelect) findPreference(getString(R.string.pref_days_off_key));

        feedbackPref = findPreference(getString(R.string.pref_feedback_key));
        licensePref = findPreference(getString(R.string.pref_license_key));
        privacyPolicyPref = findPreference(getString(R.string.pref_privacy_policy_key));

        colorThemePref = (ListPreference) findPreference(getString(R.string.pref_colortheme_key));

        textSizePref = (ListPreference) findPreference(getString(R.string.pref_textsize_key));

        noCalendarsPref = findPreference(getString(R.string.pref_no_calendars_key));

        noCalendarsPref.setOnPreferenceClickListener(calendarsNotFoundClickListener);
        // The values come from PreferenceHelper, so the list selection and summary match what the
        // rest of the app reads.
        colorThemePref.setValue(PreferenceHelper.getColorTheme());
        colorThemePref.setSummary(colorThemePref.getEntry());
        textSizePref.setValue(PreferenceHelper.getTextSize());
        textSizePref.setSummary(textSizePref.getEntry());

        // populateCalendars needs noCalendarsPref, defaultCalendarPref and activeCalendarsPref,
        // and all three are looked up above this call.
        populateCalendars();
        populateFirstDayOfWeek();
        populateDaysInFirstWeek();
        // Registered here and unregistered in onDestroy, which ties the listener's lifetime to the
        // fragment's.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        populateAccounts();
        setupFeedbackClick();
        setupLicenseClick();
        setupPrivacyClick();
    }

    @Override
    public void onDestroy()
    {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // Refilled on each resume, so calendar visibility and the week start changed elsewhere
        // show up when the user returns to this screen.
        populateCalendars();
        populateDaysOff();
        super.onResume();
    }

    /**
     * Only writable calendars can be picked as the default. The selection is the id of the stored
     * default when it resolves to a calendar; otherwise the value is set to null and nothing is
     * selected.
     */
    public final void populateDefaultCalendar()
    {
        TextView view = new TextView(getActivity());
        Iterable<Calendar> calendars = EventHelper.getCalendars();
        // Reads the stored preference rather than this list, so it can run before the entries
        // exist.
        updateDefaultCalendarSummary();
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        for (Calendar calendar : calendars)
        {
            if (!calendar.isWritable())
            {
                continue;
            }
            entries.add(calendar.formatTitleWithAccount(view.getCurrentTextColor()));
            values.add(String.valueOf(calendar.calendarId));
        }

        Calendar defaultCalendar = PreferenceHelper.findCalendarById(PreferenceHelper.getDefaultCalendar());
        String defaultId = (defaultCalendar != null) ? String.valueOf(defaultCalendar.calendarId) : null;

        defaultCalendarPref.setValue(defaultId);
        defaultCalendarPref.setEntries(entries.toArray(new CharSequence[0]));
        defaultCalendarPref.setEntryValues(values.toArray(new CharSequence[0]));
    }

    public final void setupFeedbackClick()
    {
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                IntentHelper.openFeedback(getAttachedContext(CalendarSettingsFragment.this));
                return true;
            }
        });
    }

    /**
     * After "8" for the system default, the values start at Sunday and follow Calendar.DAY_OF_WEEK
     * order, "1" through "7". The labels are localized full weekday names.
     */
    public final void populateFirstDayOfWeek()
    {
        String[] entries = new String[8];
        String[] values = new String[8];

        // value 8 stands for the system default
        entries[0] = getString(R.string.pref_system_default_value);
        values[0] = String.valueOf(8);

        // Today is moved to the Sunday of the current week, so the seven steps cover one full week
        // of names.
        java.util.Calendar calendar = DateTimeUtils.getTodayCalendar();
        calendar.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
        for (int i = 1; i < 8; i++)
        {
            values[i] = String.valueOf(calendar.get(java.util.Calendar.DAY_OF_WEEK));
            entries[i] = weekdayFormat.format(calendar.getTime());
            DateTimeUtils.nextDay(calendar);
        }

        firstDayPref.setValue(String.valueOf(PreferenceHelper.getFirstDayOfWeek()));
        firstDayPref.setEntries(entries);
        firstDayPref.setEntryValues(values);
        updateFirstDaySummary();
    }

    /**
     * Uses the same index lookup as updateDaysInFirstWeekSummary. A stored 8 shows the
     * system-default label, and a stored 1 shows the name of Sunday.
     */
    public final void updateFirstDaySummary()
    {
        int firstDayOfWeek = PreferenceHelper.getFirstDayOfWeek();
        int index = firstDayPref.findIndexOfValue(String.valueOf(firstDayOfWeek));
        CharSequence name = firstDayPref.getEntries()[index].toString();
        firstDayPref.setSummary(name);
    }

    public final void setupLicenseClick()
    {
        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                IntentHelper.openLicence(CalendarSettingsFragment.this.getActivity());
                return true;
            }
        });
    }

    public final void setupPrivacyClick()
    {
        privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                IntentHelper.openPrivacyPolicy(CalendarSettingsFragment.this.getActivity());
                return true;
            }
        });
    }

    public final boolean onAlertsOptionClick(Preference preference)
    {
        openChannelSettings();
        // Returning true marks the click as handled.
        return true;
    }

    public final void openChannelSettings()
    {
        Context ctx = getContext();
        // The channel is created before the settings screen opens, so the system has a channel to
        // show. Both calls use the same id.
        NotificationHelper.channels.createChannel(ctx, "tasks_and_events");
        Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "tasks_and_events");
        startActivity(notificationSettingsIntent);
    }

    public final void updateDefaultCalendarSummary()
    {
        Calendar defaultCalendar = PreferenceHelper.findCalendarById(PreferenceHelper.getDefaultCalendar());
        // With no resolvable default calendar, the summary is left empty.
        String summary = (defaultCalendar == null) ? "" : defaultCalendar.title;
        defaultCalendarPref.setSummary(summary);
    }
}
