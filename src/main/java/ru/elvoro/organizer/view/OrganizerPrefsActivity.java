/*
 * Builds the settings screen from the preferences XML and keeps it in sync with the app's data.
 * onCreate looks up each preference by key, fills list preferences with runtime data (calendars,
 * writable calendars, accounts and weekday names), and attaches click handlers for feedback,
 * uservoice, translation, license and the no-calendars dialog. Calendar and task list choices are
 * rebuilt in onResume, so they reflect data that changed while the screen was hidden. A
 * shared-preferences listener and a sync listener are registered in onCreate and removed in
 * onDestroy, so those two methods must stay paired. updateChildPreferences ties the alert
 * sub-options to the alerts checkbox.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.elvoro.organizer.CalendarSource;
import ru.elvoro.organizer.DataListener;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.PrefActions;
import ru.elvoro.organizer.Settings2;
import ru.elvoro.organizer.SyncManager;
import ru.elvoro.organizer.TimeProvider;
import ru.elvoro.organizer.model.CalendarEntry;
import ru.elvoro.organizer.model.TaskListItem;
import ru.elvoro.organizer.model.tasks.DataStore;
import ru.elvoro.organizer.theme.AppTheme;

public class OrganizerPrefsActivity extends PreferenceActivity
{
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; any other id falls through to
     * the superclass.
     */
    private static final int CALENDARS_NOT_FOUND_DIALOG = 1;
    public static final String KEY_HIDE_DECLINED = "preferences_hide_declined";
    public static final String KEY_ALERTS = "preferences_alerts";
    public static final String KEY_ALERTS_VIBRATE = "preferences_alerts_vibrate";
    public static final String KEY_ALERTS_VIBRATE_WHEN = "preferences_alerts_vibrateWhen";
    public static final String KEY_ALERTS_RINGTONE = "preferences_alerts_ringtone";
    public static final String KEY_ALERTS_CATEGORY = "preferences_alerts_category";
    public static final String NO_REMINDER_STRING = "-1";
    public static final int NO_REMINDER = -1;
    public static final int REMINDER_DEFAULT_TIME = 10;

    ListPreference mFirstDayOfWeekList;
    CheckBoxPreference mRemindOfBirthdays;
    private CheckBoxPreference mAlert;
    ListPreference mVibrateWhen;
    ListPreference mDefaultReminder;
    private RingtonePreference mRingtone;
    private Preference mFeedback;
    private Preference mUservoice;
    private Preference mTranslate;
    private Preference mLicense;
    private ListPreferenceMultiSelect mTasklistsMultiSelect;
    ListPreference mTextSizeList;
    CheckBoxPreference mReadContactBirthdays;
    private Preference mNoCalendars;
    private ListPreference mSkins;

    private SyncManager mSyncServiceConnector;
    private DataListener mSyncEventListener;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case CALENDARS_NOT_FOUND_DIALOG:
                // The managed-dialog mechanism calls this the first time the id is shown and then
                // reuses the dialog; setCancelable(true) lets the back key dismiss it.
                dialog = new AlertDialog.Builder(this).setIcon(
                        android.R.drawable.ic_dialog_alert).setTitle(
                        R.string.preferences_calendars_not_found_title)
                        .setMessage(
                                R.string.preferences_calendars_not_found)
                        .setPositiveButton(R.string.settings,
                                           new SettingsDialogListener(this))
                        .setNegativeButton(R.string.dialog_button_close,
                                           new CloseDialogListener(this)).setCancelable(true).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private ListPreferenceMultiSelect mCalendarsMultiSelect;
    private ListPreference mSelectDefaultCalendar;
    ListPreference mSelectAccount;

    /**
     * Created once at field initialization, so the same instance that onCreate registers is the
     * one onDestroy unregisters.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangingListener = new PrefChangeListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSyncServiceConnector = new SyncManager(this);
        // Must run before any findPreference lookup; every cast below assumes the XML declares
        // that key with that preference type, otherwise the cast or a later call fails.
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mFirstDayOfWeekList = (ListPreference) preferenceScreen.findPreference(
                getString(R.string.pref_first_day_of_week_key));
        mReadContactBirthdays = (CheckBoxPreference) preferenceScreen.findPreference(
                getString(R.string.pref_readcontacts_key));
        mRemindOfBirthdays = (CheckBoxPreference) preferenceScreen.findPreference(
                getString(R.string.pref_remindbirthdays_key));
        // Birthday reminders start out enabled only when the read-contact-birthdays checkbox is
        // checked.
        mRemindOfBirthdays.setEnabled(mReadContactBirthdays.isChecked());
        mAlert = (CheckBoxPreference) preferenceScreen.findPreference(
                KEY_ALERTS);
        mVibrateWhen = (ListPreference) preferenceScreen.findPreference(
                KEY_ALERTS_VIBRATE_WHEN);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // With no vibrator service, the vibrate option is removed from the alerts category;
        // mVibrateWhen still refers to the detached object, so later calls on it keep working.
        if (vibrator == null)
        {
            PreferenceCategory mAlertGroup = (PreferenceCategory) preferenceScreen
                    .findPreference(KEY_ALERTS_CATEGORY);
            mAlertGroup.removePreference(mVibrateWhen);
        }
        else
        {
            // The summary shows the chosen entry's label rather than its stored value.
            mVibrateWhen.setSummary(mVibrateWhen.getEntry());
        }
        mRingtone = (RingtonePreference) preferenceScreen
                .findPreference(KEY_ALERTS_RINGTONE);
        mDefaultReminder = (ListPreference) preferenceScreen
                .findPreference(getString(R.string.pref_default_reminder_key));
        mSelectDefaultCalendar = (ListPreference) preferenceScreen
                .findPreference(getString(R.string.pref_default_calendar_key));
        // Runs here because it only needs mSelectDefaultCalendar, which was fetched just above.
        initDefaultCalendar();
        mDefaultReminder.setSummary(mDefaultReminder.getEntry());
        mSkins = (ListPreference) preferenceScreen
                .findPreference(getString(R.string.pref_skins_key));
        mCalendarsMultiSelect = (ListPreferenceMultiSelect) preferenceScreen
                .findPreference(getString(R.string.pref_calendars_key));
        mSelectAccount = (ListPreference) preferenceScreen
                .findPreference(getString(R.string.pref_account_key));
        mTasklistsMultiSelect = (ListPreferenceMultiSelect) preferenceScreen
                .findPreference(getString(R.string.pref_tasklists_key));
        mFeedback = preferenceScreen
                .findPreference(getString(R.string.pref_feedback_key));
        mUservoice = preferenceScreen
                .findPreference(getString(R.string.pref_uservoice_key));
        mTranslate = preferenceScreen
                .findPreference(getString(R.string.pref_translate_key));
        mLicense = preferenceScreen
                .findPreference(getString(R.string.pref_license_key));
        mTextSizeList = (ListPreference) preferenceScreen.findPreference(getString(R.string.pref_textsize_key));
        mNoCalendars = preferenceScreen.findPreference(getString(R.string.pref_no_calendars_key));
        // mNoCalendars is shown in place of the calendar list when there are no calendars (see
        // initCalendarList); tapping it opens the calendars-not-found dialog.
        mNoCalendars.setOnPreferenceClickListener(mNoCalendarsClickListener);
        // The value comes from Settings2 rather than the persisted preference, and the summary is
        // then taken from the matching entry.
        mTextSizeList.setValue(Settings2.getTextSize());
        mTextSizeList.setSummary(mTextSizeList.getEntry());

        // Applies the alerts checkbox state to its sub-options once at start.
        updateChildPreferences();
        initSkin();
        initCalendarList();
        initFirstDayOfWeekList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered after the setValue calls above, so their writes are not reported to
        // prefChangingListener; setValue calls made from here on, as in initAccountList or
        // onResume, happen while it is registered.
        prefs.registerOnSharedPreferenceChangeListener(prefChangingListener);
        initAccountList();
        initFeedback();
        initUservoice();
        initLicense();
        initTranslate();

        // Kept in a field so onDestroy can unregister the same instance.
        mSyncEventListener = new SyncListener(this);
        mSyncServiceConnector.registerListener(mSyncEventListener);
    }

    private OnPreferenceClickListener mNoCalendarsClickListener = new OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            showDialog(CALENDARS_NOT_FOUND_DIALOG);
            // Returning true marks the click as handled.
            return true;
        }
    };

    private void initTranslate()
    {
        mTranslate.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                PrefActions.openTranslate(OrganizerPrefsActivity.this);
                return true;
            }
        });
    }

    private void initLicense()
    {
        mLicense.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                PrefActions.showLicense(OrganizerPrefsActivity.this);
                return true;
            }
        });
    }


    private void initAccountList()
    {
        // An empty account array gives empty entries, leaving nothing to pick.
        Account[] accounts = new GoogleAccountManager(this).getAccounts();
        String[] names = new String[accounts.length];
        for (int i = 0; i <= names.length - 1; i++)
            names[i] = accounts[i].name;
        // Entries and values are both the account names, so the stored value is the name itself;
        // the summary shows whatever name Settings2 holds, which can be null when no account is
        // set.
        mSelectAccount.setValue(Settings2.getAccountName());
        mSelectAccount.setEntries(names);
        mSelectAccount.setEntryValues(names);
        mSelectAccount.setSummary(Settings2.getAccountName());
    }

    final void outDefaultCalendarSummary()
    {
        // A default key that no longer resolves to a calendar gives an empty summary instead of a
        // null name.
        CalendarEntry defaultCalendar = Settings2.findCalendar(Settings2.getDefaultCalendarKey());
        mSelectDefaultCalendar.setSummary(defaultCalendar == null ? "" : defaultCalendar.getName());
    }

    private void initFeedback()
    {
        mFeedback.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The subject is the app name, with spaces replaced by %20 so the parsed mailto
                // URI stays valid.
                emailIntent.setData(Uri.parse(("mailto:info@organizer.example?subject=" + getString(R.string.app_name)).replace(" ", "%20")));
                PackageManager manager = getPackageManager();
                // Looks for a handler first, because starting an intent with no matching activity
                // throws ActivityNotFoundException.
                List<ResolveInfo> infos = manager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // No mail client: log it and show a short toast instead of starting anything.
                if (infos.size() == 0)
                {
                    Logger.log("ACTION_SENDTO intent activity not found.");
                    Toast.makeText(OrganizerPrefsActivity.this, R.string.preferences_mail_client_not_found, Toast.LENGTH_SHORT).show();
                }
                else
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                return true;
            }
        });
    }

    private void initUservoice()
    {
        mUservoice.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                PrefActions.openUservoice(OrganizerPrefsActivity.this);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Undoes both registrations from onCreate, so no further callbacks reach this activity
        // once it is gone.
        mSyncServiceConnector.unregisterListener(mSyncEventListener);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefChangingListener);
        super.onDestroy();
    }

    final void updateChildPreferences()
    {
        // When alerts are on, the vibrate and ringtone options become editable.
        if (mAlert.isChecked())
        {
            mVibrateWhen.setEnabled(true);
            mRingtone.setEnabled(true);
        }
        else
        {
            // Turning alerts off also resets the vibrate choice to the default-false value, so
            // re-enabling alerts does not bring back the old vibrate setting.
            mVibrateWhen.setValue(getString(R.string.prefDefault_alerts_vibrate_false));
            mVibrateWhen.setEnabled(false);
            mRingtone.setEnabled(false);
        }
    }

    @Override
    protected void onResume()
    {
        // Runs on every resume so calendars and task lists added or removed elsewhere show up; the
        // task lists are filled only here, not in onCreate.
        initCalendarList();
        initTasklistsList();
        super.onResume();
    }

    private void initFirstDayOfWeekList()
    {
        // Only Sunday and Monday are offered as the first day of the week
        String[] skins = new String[2];
        String[] names = new String[2];
        java.util.Calendar calendar = TimeProvider.newCalendar();
        // Starts at Sunday; the loop records that day, steps the calendar with
        // TimeProvider.nextDay, and records the second day.
        calendar.set(java.util.Calendar.DAY_OF_WEEK,
                     java.util.Calendar.SUNDAY);
        for (int i = 0; i < 2; i++)
        {
            skins[i] = String.valueOf(calendar.get(java.util.Calendar.DAY_OF_WEEK));
            // "EEEE" formats the full localized weekday name.
            names[i] = DateFormat.format("EEEE", calendar.getTime()).toString();
            TimeProvider.nextDay(calendar);
        }
        // The stored value becomes "2" (Calendar.MONDAY) when TimeProvider reports Monday first
        // and "1" (Calendar.SUNDAY) otherwise, and the summary shows that day's name.
        calendar.set(java.util.Calendar.DAY_OF_WEEK, TimeProvider.isMondayFirst()? java.util.Calendar.MONDAY: java.util.Calendar.SUNDAY);
        mFirstDayOfWeekList.setValue(String.valueOf(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
        mFirstDayOfWeekList.setEntries(names);
        mFirstDayOfWeekList.setEntryValues(skins);
        mFirstDayOfWeekList.setSummary(DateFormat.format("EEEE", calendar.getTime()).toString());
    }

    private void initCalendarList()
    {
        Logger.log("OrganizerPrefsActivity.initCalendarList");
        // Throwaway view, used only to read the default text color for the calendar display text.
        TextView view = new TextView(this);
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<String> entryValues = new ArrayList<String>();
        // Copied into an ArrayList because the calendars are iterated here and cloned below.
        ArrayList<CalendarEntry> calendars = Lists.newArrayList(CalendarSource.getCalendars());
        for (CalendarEntry calendar : calendars)
        {
            entries.add(calendar.getDisplayText(view.getCurrentTextColor()));
            // Each value is the calendar's Settings2 key, the same key the stored value lists.
            entryValues.add(String.valueOf(Settings2.getCalendarKey(calendar)));
        }


        // Hidden calendars are all calendars minus the visible ones; for example, calendars A, B
        // and C with A and C visible leave only B, so the stored value holds B's key.
        ArrayList<?> hiddenCalendars = (ArrayList<?>) calendars.clone();
        hiddenCalendars.removeAll(Settings2.getVisibleCalendars());
        ArrayList<String> hiddenCalendarNames = new ArrayList<String>();
        for(CalendarEntry calendar: (ArrayList<CalendarEntry>) hiddenCalendars)
            hiddenCalendarNames.add(Settings2.getCalendarKey(calendar));
        // The stored value lists the hidden calendars, so the selection is inverted
        mCalendarsMultiSelect.setIsInvertSelection(true);
        mCalendarsMultiSelect.setValue(ListPreferenceMultiSelect.join(hiddenCalendarNames, null));
        mCalendarsMultiSelect.setEntries(entries.toArray(new CharSequence[0]));
        mCalendarsMultiSelect.setEntryValues(entryValues.toArray(new CharSequence[0]));
        PreferenceGroup calendarGroup = (PreferenceGroup) getPreferenceScreen().findPreference(getString(R.string.pref_calendars_group_key));
        // Both are removed and exactly one is added back, so repeated calls from onResume never
        // show both or a duplicate; removing one that is not in the group has no effect.
        calendarGroup.removePreference(mCalendarsMultiSelect);
        calendarGroup.removePreference(mNoCalendars);
        // An empty calendar list shows mNoCalendars instead of the multi-select.
        calendarGroup.addPreference(calendars.size() > 0 ? mCalendarsMultiSelect : mNoCalendars);
    }

    private void initDefaultCalendar()
    {
        TextView view = new TextView(this);
        Iterable<CalendarEntry> calendars = CalendarSource.getCalendars();
        // The summary is set from Settings2 before the entries are built, so it does not depend on
        // the list contents.
        outDefaultCalendarSummary();
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<String> entryValues = new ArrayList<String>();
        for (CalendarEntry calendar : calendars)
        {
            // Only writable calendars are offered as the default.
            if (calendar.isWritable())
            {
                entries.add(calendar.getDisplayText(view.getCurrentTextColor()));
                entryValues.add(Settings2.getCalendarKey(calendar));
            }
        }
        CalendarEntry defaultCalendar = Settings2.findCalendar(Settings2.getDefaultCalendarKey());
        // A stored key that no longer resolves becomes null, clearing the selection instead of
        // pointing at an entry that is not in the list.
        String currentDefaultCalendar = defaultCalendar == null ? null : Settings2.getCalendarKey(defaultCalendar);
        mSelectDefaultCalendar.setValue(currentDefaultCalendar);
        mSelectDefaultCalendar.setEntries(entries.toArray(new CharSequence[0]));
        mSelectDefaultCalendar.setEntryValues(entryValues.toArray(new CharSequence[0]));
    }

    final void initTasklistsList()
    {
        // Without an account the list is only disabled, and its earlier entries are left as they
        // were.
        if (Settings2.getAccountName() == null)
        {
            mTasklistsMultiSelect.setEnabled(false);
        }
        else
        {
            mTasklistsMultiSelect.setEnabled(true);
            ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
            ArrayList<String> entryValues = new ArrayList<String>();
            for (TaskListItem tasklist : DataStore.getInstance().getTaskLists())
            {
                entries.add(tasklist.getTaskList().getTitle());
                // Task list ids are the stored values, and the titles are what the user sees.
                entryValues.add(String.valueOf(tasklist.getTaskList().getId()));
            }
            // The selected ids from Settings2 are joined into the preference's stored value
            // format.
            mTasklistsMultiSelect.setValue(ListPreferenceMultiSelect.join(Arrays.asList(Settings2.getSelectedTasklists()), null));
            mTasklistsMultiSelect.setEntries(entries.toArray(new CharSequence[0]));
            mTasklistsMultiSelect.setEntryValues(entryValues.toArray(new CharSequence[0]));
        }
    }

    final void initSkin()
    {
        AppTheme theme = AppTheme.getInstance();
        // A null theme leaves the skins summary as declared in the XML.
        if (theme != null)
        {
            mSkins.setSummary(theme.getName());
        }
    }
}
