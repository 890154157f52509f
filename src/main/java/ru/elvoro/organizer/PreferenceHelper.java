/*
 * Wraps the app's default SharedPreferences with static getters and setters that resolve keys from
 * string resources or constants and write through an editor with apply(). Several values are
 * packed into single strings. Selected calendars are stored as the ids of the calendars left out,
 * and task lists as local ids joined by [tl]. Each profile is stored as four fields joined by
 * [profile_delimiter] under a profile<id> key, with a comma list of the ids in use. Widget options
 * live under widget<id>:<name> keys, migrateSettings rewrites older stored formats based on the
 * previously saved app version, and profile changes send a local broadcast so the drawer
 * refreshes.
 */
package ru.elvoro.organizer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.services.tasks.Tasks;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import app.account.OrganizerOpenHelper;
import app.account.TaskRepository;
import data.VersionUpgradeTask;
import app.agenda.DrawerUpdater;
import app.core.ThemeColors;
import app.core.ViewSettings;
import app.time.AppLog;
import app.time.Callback;
import app.time.TimeZones;

import agenda.TaskListEntry;

import app.sync.SyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ListPreferenceMultiSelect;
import ru.elvoro.organizer.view.TutorialHints;

/**
 * Методы для работы с настройками.
 */
public final class PreferenceHelper {

    /**
     * Fallback for getFirstDayOfWeek when the stored value is missing or not an integer.
     */
    public static final int DEFAULT_FIRST_DAY_OF_WEEK = 8;
    /**
     * Sentinel profile id meaning a widget has no profile; getWidgetSettings compares saved ids
     * against it and writes it back when the saved profile can no longer be read.
     */
    public static final int NO_PROFILE_ID = -123;

    /**
     * Fallback for getDaysInFirstWeek, used the same way as the first-day default.
     */
    public static final int DEFAULT_DAYS_IN_FIRST_WEEK = 8;
    public static final String LIST_SEPARATOR = ",";
    /**
     * These three keys are literal strings, unlike most keys here, which are read from string
     * resources.
     */
    public static final String KEY_LAST_VIEW = "last_view";
    public static final String KEY_TRIAL_EXPIRY = "trial_expiry";
    public static final String KEY_TRANSLATE_DIALOG_TIME = "translate_dialog_time";
    /**
     * Prefix of a profile's key: profile 3 is stored under profile3.
     */
    public static final String KEY_PROFILE_PREFIX = "profile";
    /**
     * Separates the four fields of a serialized profile; Splitter.on(String) treats it as literal
     * text, so its brackets need no escaping there.
     */
    public static final String PROFILE_DELIMITER = "[profile_delimiter]";
    /**
     * CHAR_COMMA and CHAR_SEPARATOR hold the same character, so lists written with one can be
     * split with the other, as the fired-alert methods do.
     */
    public static final char CHAR_COMMA = ',';
    public static final char CHAR_SEPARATOR = ',';
    /**
     * Joins task list ids both in the global task list selection and in a profile's third field,
     * e.g. ids 5 and 12 become 5[tl]12.
     */
    public static final String TASKLIST_DELIMITER = "[tl]";
    /**
     * This and the following names through KEY_PROFILE_ID are per-widget suffixes, combined as
     * widget<id>:<name> by the widget int and boolean accessors.
     */
    public static final String KEY_SKIN_ID = "skin_id";
    public static final String KEY_SHOW_TASKS_WITHOUT_DATE = "show_tasks_without_date";
    public static final String KEY_IS_HIDE_TOOLBAR = "is_hide_toolbar";
    public static final String KEY_SHOW_EMPTY_DAYS = "show_empty_days";
    public static final String KEY_CALENDAR_TEXT_SIZE = "calendar_text_size";
    public static final String KEY_TEXT_SIZE_LINE = "text_size_line";
    public static final String KEY_TEXT_SIZE_DAY = "text_size_day";
    public static final String KEY_COUNT_LINES = "count_lines";
    public static final String KEY_ALPHA = "alpha";
    public static final String KEY_PROFILE_ID = "profile_id";

    /**
     * Separates account and owner in the legacy calendar-name format read by
     * findCalendarByLegacyName; String.split takes a regex, so that method quotes it.
     */
    @Deprecated
    public static final String CALENDAR_NAME_SEPARATOR = "[organizer]";

    /**
     * Returns the stored multi-select of days off, or a default when nothing is stored: the values
     * 1 and 7 unless DateTimeUtils.getFirstDayOfWeek() returns 1, in which case only 1. The
     * default is computed on each call and never saved.
     */
    public static String[] getDaysOff() {
        String selected = PreferenceManager.getDefaultSharedPreferences(OrganizerApplication.getContext())
                .getString(OrganizerApplication.getContext().getString(R.string.pref_days_off_key), null);
        if (selected == null) {
            if (DateTimeUtils.getFirstDayOfWeek() != 1)
                return new String[]{String.valueOf(1), String.valueOf(7)};
            else
                return new String[]{String.valueOf(1)};
        }
        return ListPreferenceMultiSelect.parseStoredValue(selected, null);
    }

    /**
     * Reads the stored string and converts it via parseCalendars, so the result is every known
     * calendar whose id is not listed in the preference.
     */
    public static List<ru.elvoro.organizer.model.Calendar> getSelectedCalendars() {
        return parseCalendars(getPreferences().getString(OrganizerApplication.getContext()
                .getString(R.string.pref_calendars_key), ""));
    }

    /**
     * Maps each calendar to its id as decimal text, keeping iteration order and any duplicates.
     */
    public static List<String> getCalendarIds(Iterable<ru.elvoro.organizer.model.Calendar> calendars) {
        ArrayList<String> tmpIds = new ArrayList<>();
        for (ru.elvoro.organizer.model.Calendar calendar : calendars) {
            tmpIds.add(getCalendarId(calendar));
        }
        return tmpIds;
    }

    public static String getCalendarId(final ru.elvoro.organizer.model.Calendar c) {
        return String.valueOf(c.calendarId);
    }

    /**
     * Stores the enum constant's name, which getLastView reads back with valueOf.
     */
    public static void setLastView(final ViewType view) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(KEY_LAST_VIEW, view.toString());
        editor.apply();
    }

    /**
     * The default depends on the isTablet resource: tablets get CALENDAR_PLUS_AGENDA, others
     * CALENDAR.
     */
    public static ViewType getLastView() {
        final SharedPreferences preferences = getPreferences();
        final ViewType defaultView;
        if (OrganizerApplication.getContext().getResources().getBoolean(R.bool.isTablet)) {
            defaultView = ViewType.CALENDAR_PLUS_AGENDA;
        } else {
            defaultView = ViewType.CALENDAR;
        }
        final String viewString = preferences.getString(KEY_LAST_VIEW, defaultView.toString());
        // An unknown stored name makes valueOf throw IllegalArgumentException; catching it returns
        // the default instead of failing the caller.
        try {
            return ViewType.valueOf(viewString);
        } catch (IllegalArgumentException e) {
            return defaultView;
        }
    }

    /**
     * Parses profile<pid>, which must split into exactly four fields: name, showAll flag, task
     * list ids joined by [tl], and the stored calendar string. A missing key or any other field
     * count gives null. Task list ids go through Long.decode and empty pieces are skipped, so an
     * empty third field adds no ids. Calendars go through parseCalendars, so calendarIds receives
     * the known calendars not listed in the fourth field.
     */
    public static DrawerUpdater getProfile(int pid) {
        String profile = getPreferences().getString(KEY_PROFILE_PREFIX + pid, null);
        if (profile != null) {
            String[] split = Iterables.toArray(Splitter.on(PROFILE_DELIMITER).split(profile), String.class);
            if (split.length == 4) {
                DrawerUpdater tmp = new DrawerUpdater();
                tmp.profileId = pid;
                tmp.profileName = split[0];
                // parseBoolean gives true only for the text true, ignoring case; anything else is
                // false.
                tmp.showAll = Boolean.parseBoolean(split[1]);
                for (String id : Splitter.on(TASKLIST_DELIMITER).split(split[2])) {
                    if (!TextUtils.isEmpty(id))
                        tmp.ids.add(Long.decode(id));
                }
                for (ru.elvoro.organizer.model.Calendar calendar : parseCalendars(split[3])) {
                    tmp.calendarIds.add(calendar.calendarId);
                }

                return tmp;
            }
        }
        return null;
    }

    /**
     * Same parsing as getProfile, except that the third field is handed back raw through the
     * callback as strings and nothing is added to ids. migrateProfilesFromDb uses this to read
     * profiles whose task lists were stored as remote ids and to convert them itself.
     */
    public static DrawerUpdater getProfileWithTaskLists(int pid, Callback<String[]> taskListIds) {
        String profile = getPreferences().getString(KEY_PROFILE_PREFIX + pid, null);
        if (profile != null) {
            String[] split = Iterables.toArray(Splitter.on(PROFILE_DELIMITER).split(profile), String.class);
            if (split.length == 4) {
                DrawerUpdater tmp = new DrawerUpdater();
                tmp.profileId = pid;
                tmp.profileName = split[0];
                tmp.showAll = Boolean.parseBoolean(split[1]);
                taskListIds.setValue(ListPreferenceMultiSelect.parseStoredValue(split[2], null));
                for (ru.elvoro.organizer.model.Calendar calendar : parseCalendars(split[3]))
                    tmp.calendarIds.add(calendar.calendarId);

                return tmp;
            }
        }
        return null;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following get sees the new value.
     */
    public static void setIntPref(String prefName, int value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(prefName, value);
        editor.apply();
    }

    public static void setLongPref(String prefName, long value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(prefName, value);
        editor.apply();
    }

    public static long getLongPref(String prefName, long defaultValue) {
        return getPreferences().getLong(prefName, defaultValue);
    }

    public static void setStringPref(String prefName, String value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(prefName, value);
        editor.apply();
    }

    /**
     * @return TRUE if notice has been shown at least once.
     */
    public static boolean isPrivacyNoticeShown() {
        return getPreferences()
                .getBoolean(OrganizerApplication.getContext().getString(R.string.pref_has_privacy_notice_been_shown_key), false);
    }

    /**
     * Define state: did user see notice to user.
     */
    public static void setPrivacyNoticeShown(boolean val) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(OrganizerApplication.getContext().getString(R.string.pref_has_privacy_notice_been_shown_key), val);
        editor.apply();
    }

    /**
     * Contact reading and birthday reminders both default to enabled when never set.
     */
    public static boolean isReadContactsEnabled() {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_readcontacts_key), true);
    }

    public static void setReadContactsEnabled(final boolean val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(OrganizerApplication.getContext().getString(R.string.pref_readcontacts_key), val);
        editor.apply();
    }

    public static boolean isRemindBirthdays() {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_remindbirthdays_key), true);
    }

    /**
     * Each calendar has its own timestamp key, the resource prefix followed by the calendar id; 0
     * means never recorded or cleared.
     */
    public static long getLastRemoteUpdate(final String calendarId) {
        final SharedPreferences sp = getPreferences();
        return sp.getLong(OrganizerApplication.getContext().getString(R.string.pref_last_remote_update) + calendarId, 0);
    }

    public static void setLastRemoteUpdate(final String calendarId, final long val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(OrganizerApplication.getContext().getString(R.string.pref_last_remote_update) + calendarId, val);
        editor.apply();
    }

    /**
     * Removes the key entirely, so a later getLastRemoteUpdate returns 0 again.
     */
    public static void clearRemoteUpdate(final String calendarId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(OrganizerApplication.getContext().getString(R.string.pref_last_remote_update) + calendarId);
        editor.apply();
    }

    public static long getLaunchCount() {
        return getPreferences().getLong(OrganizerApplication.getContext().getString(R.string.pref_count_launch_key), 0);
    }

    public static void setLaunchCount(final long val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(OrganizerApplication.getContext().getString(R.string.pref_count_launch_key), val);
        editor.apply();
    }

    /**
     * Returns null when no install date was stored (sentinel -1). Otherwise it returns a UTC
     * calendar set to the stored milliseconds, so the instant is exact but the field values are in
     * UTC.
     */
    @Nullable
    public static Calendar getInstallDate() {
        final SharedPreferences sp = getPreferences();
        final long timeStamp = sp.getLong(OrganizerApplication.getContext().getString(R.string.pref_install_date_key), -1);
        if (timeStamp == -1) return null;

        final Calendar res = Calendar.getInstance(TimeZones.getTimeZone("UTC"));
        res.setTimeInMillis(timeStamp);
        return res;
    }

    /**
     * Stores only the instant; the calendar's time zone is dropped, and getInstallDate rebuilds it
     * in UTC.
     */
    public static void setInstallDate(final Calendar d) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(OrganizerApplication.getContext().getString(R.string.pref_install_date_key), d.getTimeInMillis());
        editor.apply();
    }

    /**
     * Shares its key with isPromptEnabled, which reads true until this writes otherwise.
     */
    public static void setAskAboutRating(final boolean val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(OrganizerApplication.getContext().getString(R.string.pref_ask_about_the_rating_key), val);
        editor.apply();
    }

    /**
     * Same -1 sentinel and UTC rebuild as getInstallDate; null means no rating question date has
     * been recorded.
     */
    public static Calendar getRatingQuestionDate() {
        final SharedPreferences sp = getPreferences();
        final long timeStamp = sp.getLong(OrganizerApplication.getContext().getString(R.string.pref_date_question_of_rating_key), -1);
        if (timeStamp == -1) return null;

        final Calendar res = Calendar.getInstance(TimeZones.getTimeZone("UTC"));
        res.setTimeInMillis(timeStamp);
        return res;
    }

    public static void setRatingQuestionDate(final Calendar d) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(OrganizerApplication.getContext().getString(R.string.pref_date_question_of_rating_key), d.getTimeInMillis());
        editor.apply();
    }

    /**
     * Accessors that take no context read through this, so they depend on OrganizerApplication
     * already having its context.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(OrganizerApplication.getContext());
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Three per-hint keys use the hint id as suffix: last show time, time the hinted function was
     * used, and a shown flag. Times default to 0 and the flag to false.
     */
    public static void setLastShowHintTime(int hintId, long val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(OrganizerApplication.getContext().getString(R.string.pref_last_show_hint_prefix_key) + hintId, val);
        editor.apply();
    }

    public static void setHintFunctionUsedTime(int hintId, long val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(OrganizerApplication.getContext().getString(R.string.pref_used_hint_function_prefix_key) + hintId, val);
        editor.apply();
    }

    public static void setHintShown(int hintId, boolean val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(OrganizerApplication.getContext().getString(R.string.pref_hint_prefix_key) + hintId, val);
        editor.apply();
    }

    public static boolean isHintShown(int hintId) {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_hint_prefix_key) + hintId, false);
    }

    public static long getLastShowHintTime(int hintId) {
        return getPreferences().getLong(OrganizerApplication.getContext().getString(R.string.pref_last_show_hint_prefix_key) + hintId, 0);
    }

    public static long getHintFunctionUsedTime(int hintId) {
        return getPreferences().getLong(OrganizerApplication.getContext().getString(R.string.pref_used_hint_function_prefix_key) + hintId, 0);
    }

    /**
     * Reads return position 2 until a snooze position is saved.
     */
    public static void setLastSnoozePosition(int position) {
        setIntPref(OrganizerApplication.getContext().getString(R.string.pref_last_snooze_position_key), position);
    }

    public static int getLastSnoozePosition() {
        return getPreferences().getInt(OrganizerApplication.getContext().getString(R.string.pref_last_snooze_position_key), 2);
    }

    /**
     * Month position uses its own widgetMonthPos<id> key, outside the widget<id>:<name> scheme of
     * the other widget prefs.
     */
    public static void setWidgetMonthPosition(int widgetId, long val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("widgetMonthPos" + widgetId, val);
        editor.apply();
    }

    public static long getWidgetMonthPosition(int widgetId, long defaultVal) {
        return getPreferences().getLong("widgetMonthPos" + widgetId, defaultVal);
    }

    /**
     * Keys look like widget7:show_empty_days, so each widget id keeps a separate copy of every
     * option.
     */
    public static boolean getWidgetBoolPref(int widgetId, String prefName, boolean defaultPref) {
        return getPreferences().getBoolean("widget" + widgetId + ":" + prefName, defaultPref);
    }

    // Maps a theme preference value to its style resource
    public static int getThemeResource(Context context, String selectedTheme) {
        // The passed context only gates the lookup: a null context or an unmatched value both give
        // the light theme, and the value strings are read from the application context.
        if (context != null) {
            if (selectedTheme.equals(OrganizerApplication.getContext().getString(R.string.pref_colortheme_value_light))) {
                return R.style.Theme_Organizer_Light;
            } else if (selectedTheme.equals(OrganizerApplication.getContext().getString(R.string.pref_colortheme_value_dark))) {
                return R.style.Theme_Organizer;
            } else if (selectedTheme.equals(OrganizerApplication.getContext().getString(R.string.pref_colortheme_value_mixed))) {
                return R.style.Theme_Organizer_Mixed;
            }
        }
        return R.style.Theme_Organizer_Light;
    }

    /**
     * Returns an empty string when no application context exists yet; otherwise the stored theme
     * value or the resource default.
     */
    public static String getColorTheme() {
        if (OrganizerApplication.getContext() == null) {
            return "";
        }
        final String defaultTheme = OrganizerApplication.getContext().getString(R.string.pref_colortheme_default_value);
        final SharedPreferences preferences = getPreferences();
        return preferences.getString(OrganizerApplication.getContext().getString(R.string.pref_colortheme_key), defaultTheme);
    }

    /**
     * Text size is kept as a string, with its default taken from resources.
     */
    public static String getTextSize() {
        final String defaultTextSize = OrganizerApplication.getContext().getString(R.string.pref_textsize_default_value);
        final SharedPreferences preferences = getPreferences();
        return preferences.getString(OrganizerApplication.appContext.getString(R.string.pref_textsize_key), defaultTextSize);
    }

    /**
     * The stored string lists the calendars to leave out, so the result is every calendar from
     * EventHelper.getCalendars() whose id is not among the stored ids. Example: with known
     * calendars 1, 2 and 3 and the stored id 2, the result is [1, 3]. Ids that are non-numeric or
     * match no known calendar are dropped first. A calendar that became known after saving is
     * kept, because it is not listed.
     */
    public static List<ru.elvoro.organizer.model.Calendar> parseCalendars(String calendarString) {
        final List<String> calendarIds = parseMultiSelect(calendarString);
        List<ru.elvoro.organizer.model.Calendar> stored = new ArrayList<>();
        for (String id : calendarIds) {
            ru.elvoro.organizer.model.Calendar calById = findCalendarById(id);
            if (calById != null)
                stored.add(calById);

        }
        List<ru.elvoro.organizer.model.Calendar> calendars = new ArrayList<>();
        for (ru.elvoro.organizer.model.Calendar calendar : EventHelper.getCalendars()) {
            boolean keep = true;
            // Each match is removed from stored, so one listed id excludes one calendar only and
            // later scans are shorter.
            for (int i = 0; i <= stored.size() - 1; i++) {
                ru.elvoro.organizer.model.Calendar calPref = stored.get(i);
                if (calPref != null && calendar.calendarId == calPref.calendarId) {
                    keep = false;
                    stored.remove(i);
                    break;
                }
            }
            if (keep)
                calendars.add(calendar);
        }
        return calendars;
    }

    /**
     * Delegates to ListPreferenceMultiSelect with a null second argument; Arrays.asList gives a
     * fixed-size list, so callers cannot add or remove elements.
     */
    public static List<String> parseMultiSelect(String rawValue) {
        return Arrays.asList(ListPreferenceMultiSelect.parseStoredValue(rawValue, null));
    }

    /**
     * Writes the format that parseMultiSelect reads.
     */
    public static String joinMultiSelect(Iterable<String> calendarIds) {
        return ListPreferenceMultiSelect.join(calendarIds, null);
    }

    public static void setCanImmediatelySync(final boolean val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(OrganizerApplication.getContext().getString(R.string.pref_can_immediately_sync_key), val);
        editor.apply();
    }

    /**
     * Reads through the given context rather than the application one; false until the flag is
     * set.
     */
    public static boolean canImmediatelySync(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_can_immediately_sync_key), false);
    }

    /**
     * Null when no default calendar was chosen. After resetCalendarSelection it holds a calendar
     * id; before that it may hold a legacy name.
     */
    public static String getDefaultCalendar() {
        String defaultCal = null;
        final SharedPreferences sp = getPreferences();
        return sp.getString(OrganizerApplication.getContext().getString(R.string.pref_default_calendar_key), defaultCal);
    }

    public static void setDefaultCalendar(final String val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // String.valueOf turns a null argument into the text null, which is then stored as is.
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_default_calendar_key), String.valueOf(val));
        editor.apply();
    }

    public static boolean isStartFromToday() {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_startfromtoday_key), false);
    }

    public static void setWidgetBoolPref(int widgetId, String prefName, boolean val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("widget" + widgetId + ":" + prefName, val);
        editor.apply();
    }

    /**
     * Allowed accounts are kept as one comma-joined string, and a match needs an entry equal to
     * the whole name, so a name that is only a prefix of an entry does not match.
     */
    public static boolean isAccountAllowed(final String accountName) {
        final String separator = ",";
        final SharedPreferences sp = getPreferences();
        final String accountsString = sp.getString(OrganizerApplication.getContext()
                .getString(R.string.pref_accounts_to_which_access_is_allowed_key), "");
        final String[] accounts = accountsString.split(separator);
        for (final String str : accounts) {
            if (str.equals(accountName)) return true;
        }
        return false;
    }

    /**
     * Appends only when the name is absent, adding a comma only if the list is non-empty, e.g. a,b
     * plus c becomes a,b,c.
     */
    public static void addAllowedAccount(final String accountName) {
        final String separator = ",";
        if (isAccountAllowed(accountName)) return;
        final SharedPreferences sp = getPreferences();
        final StringBuilder accountsString = new StringBuilder(sp.getString(OrganizerApplication.getContext()
                .getString(R.string.pref_accounts_to_which_access_is_allowed_key), ""));

        if (!accountsString.toString().equals("")) accountsString.append(separator);

        accountsString.append(accountName);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(OrganizerApplication.getContext()
                .getString(R.string.pref_accounts_to_which_access_is_allowed_key), accountsString.toString());
        editor.apply();
    }

    /**
     * Empty days and completed tasks are both shown when never set.
     */
    public static boolean isShowEmptyDays() {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_is_show_empty_days_key),
                true);
    }

    public static boolean isShowCompletedTasks() {
        return getPreferences().getBoolean(OrganizerApplication.getContext()
                .getString(R.string.pref_is_show_completed_tasks_key), true);
    }

    /**
     * Falls back to the given default when the application context or its resources are missing.
     */
    public static int getAppVersion(final int default_) {
        final Context context = OrganizerApplication.getContext();
        if (context == null || context.getResources() == null) return default_;
        return getPreferences().getInt(OrganizerApplication.getContext().getString(R.string.pref_app_version_key), default_);
    }

    public static void setAppVersion(final int val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(OrganizerApplication.getContext().getString(R.string.pref_app_version_key), val);
        editor.apply();
    }

    /**
     * A missing stored version means a fresh install, so the changelog flag is cleared. A lower
     * stored version sets the flag and runs VersionUpgradeTask synchronously on the calling
     * thread. The new version is stored in every case, so an equal or higher stored value is
     * simply overwritten.
     */
    public static void updateAppVersion(final int version) {
        final int prevVersion = getAppVersion(-1);
        if (prevVersion == -1) {
            setShowChangelog(false);
        } else if (prevVersion < version) {
            setShowChangelog(true);
            new VersionUpgradeTask(OrganizerApplication.getContext(), 0).run();
        }
        setAppVersion(version);
    }

    /**
     * Applies one-time migrations keyed on the previously stored version, which it reads before
     * anything here changes it; it only sees the old number if it runs before setAppVersion stores
     * the new one. Steps run in order and several can apply. A fresh install reads -1, so it runs
     * the calendar reset, calendar clear, widget skin reset and table drop, and auto-sync steps,
     * and skips the two steps guarded by prevVersion > 0.
     */
    public static void migrateSettings(final Context context) {

        final int prevVersion = getAppVersion(-1);

        if (prevVersion <= 24) {
            resetCalendarSelection();
        }

        // When the stored version is 24 or less, this runs right after resetCalendarSelection and
        // overwrites the calendars it saved with an empty string.
        if (prevVersion <= 28) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(OrganizerApplication.getContext().getString(R.string.pref_calendars_key), "");
            editor.apply();
        }

        if (prevVersion < 100) {
            // Only widget ids 0 through 99 are checked; getWidgetSettings may itself write
            // settings back when a saved profile cannot be read.
            for (int i = 0; i < 100; i++) {
                final ViewSettings settings = getWidgetSettings(i);

                if (settings.themeIndex != 0) {
                    settings.setThemeIndex(0);
                    saveWidgetSettings(i, settings);
                }
            }

            // try-with-resources closes the helper even if dropping the table throws.
            try (OrganizerOpenHelper helper = new OrganizerOpenHelper(context);) {
                final SQLiteDatabase database = helper.getWritableDatabase();
                database.execSQL("drop table if exists skins");
            }
            //удаляем скины
        }

        if (prevVersion > 0 && prevVersion <= 132) {

            // Profile migration errors are logged and swallowed so the later steps still run.
            try {
                migrateProfilesFromDb(context);
            } catch (Exception ex) {
                AppLog.error(ex.getMessage());
            }

        }

        if (prevVersion > 0 && prevVersion <= 141) TutorialHints.resetHints();

        // Turns on automatic sync for the stored account, which may be null.
        if (prevVersion <= 317) {
            SyncManager.enableAutoSync(context, getAccount());
        }


    }

    /**
     * Runs three passes, each with its own error handling. It first gives every active task list a
     * random palette color, then converts the global task list selection from remote ids to local
     * ids. It then converts each profile's task list field the same way. If converting the old
     * selection throws, every active list becomes selected instead.
     */
    public static void migrateProfilesFromDb(final Context context) {
        final TaskRepository repository = TaskRepository.createFor(new Long[0]);

        try {
            final List<TaskListEntry> tasks = TaskRepository.loadActiveLists(context);
            final Random rnd = new Random();

            for (TaskListEntry t : tasks) {
                // Picks a uniformly random palette index, so two lists may end up with the same
                // color.
                t.setColor(ThemeColors.eventColorPalette[rnd.nextInt(ThemeColors.eventColorPalette.length)]);
                TaskRepository.updateList(context, t);
            }

        } catch (Exception ex) {
            AppLog.error(ex.getMessage()
            );
        }

        ArrayList<Long> longIds = null;
        try {
            // Old selections hold remote ids as strings; lists without a local match are dropped.
            longIds = getTaskListIdsFromNames(context, repository, getTaskListIdStrings());
        } catch (Exception ex) {
            AppLog.error(ex.getMessage());
            longIds = new ArrayList<Long>();
            for (final TaskListEntry e : TaskRepository.loadActiveLists(context)) {
                longIds.add(e.getLocalId());
            }
        }
        saveTaskListIds(longIds);

        try {
            final List<Integer> profileIds = getUsingProfileIds();

            for (int pid : profileIds) {
                final Callback<String[]> id = new Callback<>(null);
                // getProfileWithTaskLists fills id.value with the raw third field and adds nothing
                // to profile.ids, so the converted local ids are added here before saving.
                final DrawerUpdater profile = getProfileWithTaskLists(pid, id);
                if (profile != null) {
                    ArrayList<Long> ids = getTaskListIdsFromNames(context, repository, id.value);
                    profile.ids.addAll(ids);
                    // saveProfile also broadcasts a drawer update for each profile migrated.
                    saveProfile(profile);
                }
            }

        } catch (Exception ex) {
            AppLog.error(ex.getMessage());
            // On failure the in-use profile list is emptied, so getProfiles returns nothing
            // although the profile<id> entries stay stored.
            setStringPref(OrganizerApplication.getContext().getString(R.string.pref_using_profiles_key), "");
        }

    }

    /**
     * Looks up each remote id and keeps the local ids found, in input order; unknown ids are
     * skipped, so the result can be shorter than the input.
     */
    public static ArrayList<Long> getTaskListIdsFromNames(Context context, final TaskRepository repository, final String[]
            taskStringIds) {
        final ArrayList<Long> res = new ArrayList<>();
        for (final String remoteId : taskStringIds) {
            final TaskListEntry task = TaskRepository.findListByRemoteId(context, remoteId);

            if (task != null) res.add(task.getLocalId());
        }
        return res;
    }

    /**
     * Drops pid from the in-use list and deletes its data in a single apply, then notifies the
     * drawer.
     */
    public static void removeProfile(int pid) {
        SharedPreferences sp = getPreferences();
        List<Integer> ids = getUsingProfileIds();
        // Boxing to Integer makes remove match by value; an int argument would call remove(index)
        // instead.
        ids.remove(Integer.valueOf(pid));

        SharedPreferences.Editor editor = sp.edit();
        editor.remove(KEY_PROFILE_PREFIX + pid);
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_using_profiles_key),
                Joiner.on(',').join(ids));
        editor.apply();
        notifyDrawerUpdate();

    }

    /**
     * Overwrites profile<profileId> but leaves the in-use id list alone, so the profile only
     * appears in getProfiles if addProfile registered its id.
     */
    public static void saveProfile(DrawerUpdater profile) {
        String profileData = serializeProfile(profile);

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PROFILE_PREFIX + profile.profileId, profileData);
        editor.apply();
        notifyDrawerUpdate();
    }

    /**
     * Null until an account is set.
     */
    @Nullable
    public static String getAccount() {
        return getPreferences().getString(OrganizerApplication.getContext()
                .getString(R.string.pref_account_key), null);
    }

    public static void setAccount(String accountName) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_account_key), accountName);
        editor.apply();
    }

    /** The tasks web service's root URL: the library's own unless a run points it elsewhere. */
    public static String getTasksRootUrl() {
        return getPreferences().getString(OrganizerApplication.getContext()
                .getString(R.string.pref_tasks_root_url_key), Tasks.DEFAULT_ROOT_URL);
    }

    public static void setFiredTaskAlerts(String values) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_fired_task_alerts_key), values);
        editor.apply();
    }

    /**
     * Fired alerts are stored as one comma list of ids. The empty string is handled separately
     * because splitting it would give one empty element. An id already present is not added again.
     */
    public static void addFiredTaskAlert(long id) {
        String values = getFiredTaskAlerts();
        List<String> firedAlerts = null;
        if (values.equals("")) {
            firedAlerts = new ArrayList<String>();
        } else {
            firedAlerts = Lists.newArrayList(Splitter.on(CHAR_SEPARATOR).split(values));
        }
        if (!firedAlerts.contains(String.valueOf(id))) {
            firedAlerts.add(String.valueOf(id));
            setFiredTaskAlerts(Joiner.on(CHAR_SEPARATOR).join(firedAlerts));
        }
    }

    /**
     * Removes the first entry equal to the id and rewrites the list only when it was found;
     * remove(Object) applies because strId is a String.
     */
    public static void removeFiredTaskAlert(long id) {
        String values = getFiredTaskAlerts();
        List<String> firedAlerts = null;
        if (values.equals("")) {
            firedAlerts = new ArrayList<String>();
        } else {
            firedAlerts = Lists.newArrayList(Splitter.on(CHAR_SEPARATOR).split(values));
        }
        String strId = String.valueOf(id);
        boolean found = false;
        for (int i = 0; i < firedAlerts.size(); i++) {
            if (firedAlerts.get(i).equals(strId)) {
                found = true;
                break;
            }
        }
        if (found) {
            firedAlerts.remove(strId);
            setFiredTaskAlerts(Joiner.on(CHAR_SEPARATOR).join(firedAlerts));
        }
    }

    public static void clearFiredTaskAlerts() {
        setFiredTaskAlerts("");
    }

    public static String getFiredTaskAlerts() {
        return getPreferences().getString(OrganizerApplication.getContext()
                .getString(R.string.pref_fired_task_alerts_key), "");
    }

    /**
     * Returns a mutable list, empty when nothing is stored.
     */
    public static List<String> getFiredTaskAlertList() {
        String values = getFiredTaskAlerts();
        List<String> firedAlerts = null;
        if (values.equals(""))
            firedAlerts = new ArrayList<String>();
        else
            firedAlerts = Lists.newArrayList(Splitter.on(CHAR_COMMA).split(values));
        return firedAlerts;
    }


    /**
     * The reminder is stored as a string; when none is set, -1 is returned.
     */
    public static int getDefaultReminder() {
        final String defaultValue = "-1";
        return Integer.parseInt(getPreferences().getString(OrganizerApplication.getContext()
                .getString(R.string.pref_default_reminder_key), defaultValue));
    }

    public static void setFirstLaunchDone() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(OrganizerApplication.getContext().getString(R.string.pref_firstlaunch_key), 1);
        editor.apply();
    }

    /**
     * The key is absent (-1) until setFirstLaunchDone writes 1.
     */
    public static boolean isFirstLaunch() {
        return getPreferences().getInt(OrganizerApplication.getContext()
                .getString(R.string.pref_firstlaunch_key), -1) == -1;
    }

    /**
     * Stored as a string; a missing or non-integer value yields DEFAULT_FIRST_DAY_OF_WEEK.
     */
    public static int getFirstDayOfWeek() {
        int firstDayOfWeek = DEFAULT_FIRST_DAY_OF_WEEK;
        try {
            firstDayOfWeek = Integer.parseInt(getPreferences()
                    .getString(OrganizerApplication.getContext().getString(R.string.pref_first_day_of_week_key), String.valueOf(
                            firstDayOfWeek)));
        } catch (NumberFormatException ignored) {
        }
        return firstDayOfWeek;
    }

    public static int getDaysInFirstWeek() {
        int daysInFirstWeek = DEFAULT_DAYS_IN_FIRST_WEEK;
        try {
            daysInFirstWeek = Integer.parseInt(getPreferences().getString(OrganizerApplication.getContext()
                    .getString(R.string.pref_days_in_first_week_key), String.valueOf(daysInFirstWeek)));
        } catch (NumberFormatException ignored) {
        }
        return daysInFirstWeek;
    }

    /**
     * Removes every key, including profiles, widget settings and the stored app version, so the
     * next updateAppVersion treats the run as a fresh install.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.clear();
        editor.apply();
    }

    /**
     * updateAppVersion sets this on upgrades and clears it on fresh installs; isChangelogPending
     * reads it.
     */
    public static void setShowChangelog(boolean show) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(OrganizerApplication.getContext().getString(R.string.pref_is_show_changelog_key), show);
        editor.apply();
    }

    public static boolean isChangelogPending() {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_is_show_changelog_key), false);
    }

    /** Whether the rating prompt may still come (until the user rates or declines it). */
    public static boolean isPromptEnabled() {
        return getPreferences().getBoolean(OrganizerApplication.getContext().getString(R.string.pref_ask_about_the_rating_key), true);
    }

    /** The end of the trial, or null before its first start. */
    public static Date getTrialExpiry() {
        final long time = getLongPref(KEY_TRIAL_EXPIRY, -1);
        return time == -1 ? null : new Date(time);
    }

    /**
     * Stored as epoch milliseconds; getTrialExpiry treats -1 as unset.
     */
    public static void setTrialExpiry(Date expiry) {
        setLongPref(KEY_TRIAL_EXPIRY, expiry.getTime());
    }

    /**
     * Returns the caller's default when no time was stored.
     */
    public static long getTranslateDialogTime(long defaultTime) {
        return getLongPref(KEY_TRANSLATE_DIALOG_TIME, defaultTime);
    }

    public static void setTranslateDialogTime(long time) {
        setLongPref(KEY_TRANSLATE_DIALOG_TIME, time);
    }

    public static int getWidgetIntPref(int widgetId, String prefName, int defaultPref) {
        return getPreferences().getInt("widget" + widgetId + ":" + prefName, defaultPref);
    }

    public static void setWidgetIntPref(int widgetId, String prefName, int val) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("widget" + widgetId + ":" + prefName, val);
        editor.apply();
    }

    public static Context getAppContext() {
        return OrganizerApplication.getContext();
    }

    /**
     * Builds settings from the per-widget keys, using ViewSettings defaults for missing ones. A
     * saved profile id is checked with getProfile. If that profile cannot be read, the id is reset
     * to NO_PROFILE_ID and all settings are written back, so later calls skip the lookup.
     */
    public static ViewSettings getWidgetSettings(int widgetId) {
        ViewSettings settings = new ViewSettings(0);
        settings.alpha = getWidgetIntPref(widgetId, KEY_ALPHA, ViewSettings.DEFAULT_ALPHA);
        settings.dayTextSize = getWidgetIntPref(widgetId, KEY_TEXT_SIZE_DAY, ViewSettings.DEFAULT_DAY_TEXT_SIZE);
        settings.lineTextSize = getWidgetIntPref(widgetId, KEY_TEXT_SIZE_LINE, ViewSettings.DEFAULT_LINE_TEXT_SIZE);
        settings.lineCount = getWidgetIntPref(widgetId, KEY_COUNT_LINES, ViewSettings.DEFAULT_LINE_COUNT);
        settings.calendarTextSize = getWidgetIntPref(widgetId, KEY_CALENDAR_TEXT_SIZE, ViewSettings.DEFAULT_CALENDAR_TEXT_SIZE);
        settings.showEmptyDays = getWidgetBoolPref(widgetId, KEY_SHOW_EMPTY_DAYS, true);
        settings.showTasksWithoutDate = getWidgetBoolPref(widgetId, KEY_SHOW_TASKS_WITHOUT_DATE, false);
        settings.hideToolbar = getWidgetBoolPref(widgetId, KEY_IS_HIDE_TOOLBAR, false);
        // The theme goes through setThemeIndex rather than a field write, as in migrateSettings.
        settings.setThemeIndex(getWidgetIntPref(widgetId, KEY_SKIN_ID, 0));
        final int savedProfileId = getWidgetIntPref(widgetId, KEY_PROFILE_ID, NO_PROFILE_ID);

        if (savedProfileId != NO_PROFILE_ID) {
            final DrawerUpdater profile = PreferenceHelper.getProfile(savedProfileId);
            if (profile == null) {
                settings.profileId = NO_PROFILE_ID;
                saveWidgetSettings(widgetId, settings);
            } else settings.profileId = savedProfileId;
        } else {
            settings.profileId = NO_PROFILE_ID;
        }
        return settings;
    }

    /**
     * Writes every field, defaults included, so after one save all keys exist for this widget id.
     */
    public static void saveWidgetSettings(int widgetId, ViewSettings settings) {
        setWidgetIntPref(widgetId, KEY_ALPHA, settings.alpha);
        setWidgetIntPref(widgetId, KEY_TEXT_SIZE_DAY, settings.dayTextSize);
        setWidgetIntPref(widgetId, KEY_COUNT_LINES, settings.lineCount);
        setWidgetIntPref(widgetId, KEY_TEXT_SIZE_LINE, settings.lineTextSize);
        setWidgetIntPref(widgetId, KEY_CALENDAR_TEXT_SIZE, settings.calendarTextSize);
        setWidgetBoolPref(widgetId, KEY_SHOW_EMPTY_DAYS, settings.showEmptyDays);
        setWidgetBoolPref(widgetId, KEY_SHOW_TASKS_WITHOUT_DATE, settings.showTasksWithoutDate);
        setWidgetBoolPref(widgetId, KEY_IS_HIDE_TOOLBAR, settings.hideToolbar);
        setWidgetIntPref(widgetId, KEY_SKIN_ID, settings.themeIndex);
        setWidgetIntPref(widgetId, KEY_PROFILE_ID, settings.profileId);
    }

    /**
     * Splits the comma list and skips empty pieces, so an empty stored string gives an empty list;
     * a non-numeric piece makes Integer.valueOf throw NumberFormatException.
     */
    public static List<Integer> getUsingProfileIds() {
        String profileIdString = getPreferences().getString(OrganizerApplication.getContext().getString(R.string.pref_using_profiles_key), "");
        List<String> profileIdStrings = Lists.newArrayList(Splitter.on(CHAR_COMMA).split(profileIdString));
        ArrayList<Integer> notNullIds = new ArrayList<>();
        for (String id : profileIdStrings) {
            if (!TextUtils.isEmpty(id)) {
                notNullIds.add(Integer.valueOf(id));
            }
        }
        return notNullIds;
    }

    /**
     * Assigns the smallest non-negative id not in use, e.g. ids 0, 1, 3 give 2. It stores the
     * updated id list and the profile data in one apply, then writes the id back into the profile.
     * The stored data does not contain the id, so serializing before choosing it is harmless.
     */
    public static void addProfile(DrawerUpdater profile) {
        String profileData = serializeProfile(profile);

        SharedPreferences sp = getPreferences();
        List<Integer> ids = getUsingProfileIds();
        int newPid = 0;
        // ids holds Integer, so contains(newPid) boxes and compares by value.
        while (ids.contains(newPid)) {
            newPid++;
        }
        SharedPreferences.Editor editor = sp.edit();
        ids.add(newPid);
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_using_profiles_key),
                Joiner.on(',').join(ids));
        editor.putString(KEY_PROFILE_PREFIX + newPid, profileData);

        editor.apply();
        profile.profileId = newPid;
        notifyDrawerUpdate();
    }

    /**
     * Profiles whose data is missing or does not split into four fields are skipped, so the result
     * can be shorter than the id list.
     */
    public static List<DrawerUpdater> getProfiles() {
        List<Integer> ids = getUsingProfileIds();
        List<DrawerUpdater> profiles = new ArrayList<>();
        for (int pid : ids) {
            DrawerUpdater profile = getProfile(pid);
            if (profile != null) profiles.add(profile);
        }
        return profiles;
    }

    /**
     * Joins name, showAll, task list ids and calendar string with PROFILE_DELIMITER, keeping only
     * calendar ids known to EventHelper. Example: profile Work, showAll false, lists 5 and 12, and
     * known calendars 1 and 2 with only 1 chosen give
     * Work[profile_delimiter]false[profile_delimiter]5[tl]12[profile_delimiter] followed by the
     * stored form of id 2. A name containing the delimiter makes getProfile see more than four
     * fields.
     */
    public static String serializeProfile(DrawerUpdater profile) {
        List<ru.elvoro.organizer.model.Calendar> calendars = new ArrayList<>();
        for (ru.elvoro.organizer.model.Calendar calendar : EventHelper.getCalendars()) {
            if (profile.calendarIds.contains(calendar.calendarId)) calendars.add(calendar);
        }
        String taskListIds = Joiner.on(TASKLIST_DELIMITER).join(profile.ids);
        return profile.profileName + PROFILE_DELIMITER + profile.showAll + PROFILE_DELIMITER + taskListIds + PROFILE_DELIMITER + joinCalendarIds(calendars);
    }

    /**
     * Stores the complement: all known calendars minus the given ones, as ids, e.g. known 1, 2, 3
     * and given 1 store 2 and 3. removeAll compares with the model's equals.
     */
    public static String joinCalendarIds(Iterable<ru.elvoro.organizer.model.Calendar> calendars) {
        List<ru.elvoro.organizer.model.Calendar> calendarsSelected = Lists.newArrayList(calendars);
        ArrayList<ru.elvoro.organizer.model.Calendar> allCalendars = Lists.newArrayList(EventHelper.getCalendars());
        allCalendars.removeAll(calendarsSelected);
        return joinMultiSelect(getCalendarIds(allCalendars));
    }

    /**
     * Legacy names have the form account[organizer]owner, or just the account. The separator is
     * quoted because split takes a regex, in which brackets form a character class. Null account
     * or owner fields compare as empty, and the first calendar matching both wins. A name with
     * several separators matches only a calendar whose account and owner are both empty or null.
     */
    @Deprecated
    public static ru.elvoro.organizer.model.Calendar findCalendarByLegacyName(String lname) {
        if (lname == null) return null;
        final Iterable<ru.elvoro.organizer.model.Calendar> calendars = EventHelper.getCalendars();

        final String[] parts = lname.split(Pattern.quote(CALENDAR_NAME_SEPARATOR));
        final String account;
        final String owner;
        if (parts.length == 1) {//no owner account
            account = parts[0];
            owner = "";
        } else if (parts.length == 2) {
            account = parts[0];
            owner = parts[1];
        } else {
            account = "";
            owner = "";
        }

        for (ru.elvoro.organizer.model.Calendar c : calendars) {
            String calendarAccount = c.accountName;
            String calendarOwner = c.ownerAccount;
            if (calendarAccount == null) calendarAccount = "";
            if (calendarOwner == null) calendarOwner = "";

            if (account.equals(calendarAccount) && owner.equals(calendarOwner)) return c;
        }
        return null;
    }

    /**
     * Returns null for a null or non-integer id or when no calendar has it; otherwise the first
     * calendar with that id.
     */
    public static ru.elvoro.organizer.model.Calendar findCalendarById(String id) {
        if (id == null) return null;
        final Iterable<ru.elvoro.organizer.model.Calendar> calendars = EventHelper.getCalendars();

        int cid;
        try {
            cid = Integer.parseInt(id);
        } catch (NumberFormatException ex) {
            return null;
        }

        for (ru.elvoro.organizer.model.Calendar c : calendars) {
            if (c.calendarId == cid) return c;
        }
        return null;
    }

    /**
     * Reads the calendars key as legacy names and keeps the calendars found, in stored order.
     */
    @Deprecated
    public static List<ru.elvoro.organizer.model.Calendar> getLegacySelectedCalendars() {
        ArrayList<ru.elvoro.organizer.model.Calendar> ids = new ArrayList<>();
        final String selected = getPreferences().getString(OrganizerApplication.getContext()
                .getString(R.string.pref_calendars_key), "");
        final List<String> lst = parseMultiSelect(selected);

        for (String legacyName : lst) {
            ru.elvoro.organizer.model.Calendar found = findCalendarByLegacyName(legacyName);
            if (found != null) ids.add(found);
        }
        return ids;
    }

    /**
     * Converts legacy settings to ids: the selection is resaved in id form, and a default calendar
     * stored as a legacy name is replaced by its id when one matches; otherwise the default is
     * left unchanged.
     */
    public static void resetCalendarSelection() {

        // saveCalendars stores the complement of what it gets, so the legacy selected calendars
        // become an id list of the excluded ones.
        saveCalendars(getLegacySelectedCalendars());

        ru.elvoro.organizer.model.Calendar cal = findCalendarByLegacyName(getDefaultCalendar());
        if (cal != null)
            setDefaultCalendar(String.valueOf(cal.calendarId));

    }

    /**
     * Takes the calendars to show and stores the ids of the others; parseCalendars reverses this.
     */
    public static void saveCalendars(Iterable<ru.elvoro.organizer.model.Calendar> calendars) {
        SharedPreferences.Editor editor = getPreferences().edit();
        String ids = joinCalendarIds(calendars);
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_calendars_key), ids);
        editor.apply();
    }

    /**
     * Returns the selection as raw strings through the multi-select parser; migrateProfilesFromDb
     * reads the old remote ids this way.
     */
    public static String[] getTaskListIdStrings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrganizerApplication.getContext());
        final String selected = sp.getString(OrganizerApplication.getContext().getString(R.string.pref_tasklists_key), "");
        return ListPreferenceMultiSelect.parseStoredValue(selected, null);

    }

    /**
     * Parses the same key as local ids joined by [tl], skipping empty pieces; Long.decode reads
     * the decimal text that saveTaskListIds writes.
     */
    public static Long[] getTaskListIds() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrganizerApplication.getContext());
        List<Long> ids = new ArrayList<>();
        final String selected = sp.getString(OrganizerApplication.getContext().getString(R.string.pref_tasklists_key), "");

        for (String taskListId : Splitter.on(TASKLIST_DELIMITER).split(selected)) {
            if (!TextUtils.isEmpty(taskListId))
                ids.add(Long.decode(taskListId));
        }

        return ids.toArray(new Long[ids.size()]);
    }

    /**
     * Remote lists are deleted first, so the selection saved next holds only the lists left in the
     * repository. Then all visible calendars are selected, the account is stored when it differs,
     * and the first launch is marked done last.
     */
    public static void initAccount(@NonNull Context context, @Nullable String accountName) {
        TaskRepository.deleteRemoteLists(context);
        saveTaskListIds(TaskRepository.getInstance().getListIds());
        saveCalendars(EventHelper.getVisibleCalendars());

        if (!TextUtils.equals(accountName, PreferenceHelper.getAccount())) {
            setAccount(accountName);
        }
        PreferenceHelper.setFirstLaunchDone();
    }

    /**
     * Replaces the selection with ids joined by [tl], e.g. 3 and 8 become 3[tl]8; an empty
     * iterable stores the empty string.
     */
    public static void saveTaskListIds(Iterable<Long> longIds) {
        SharedPreferences.Editor editor = getPreferences().edit();
        String ids = Joiner.on(TASKLIST_DELIMITER).join(longIds);
        editor.putString(OrganizerApplication.getContext().getString(R.string.pref_tasklists_key), ids);
        editor.apply();
    }

    /**
     * Sends a local broadcast so that the drawer gets refreshed.
     */
    public static void notifyDrawerUpdate() {
        // LocalBroadcastManager delivers only within this process, to receivers registered for
        // this exact action string.
        LocalBroadcastManager.getInstance(OrganizerApplication.getContext())
                .sendBroadcast(new Intent("ru.elvoro.organizer.DrawerHelper.UPDATE_DRAWER"));
    }

    /**
     * Available views.
     */
    public enum ViewType {

        /**
         * setLastView stores these by name, so a renamed constant makes getLastView fall back to
         * the default view.
         */
        AGENDA, CALENDAR, CALENDAR_PLUS_AGENDA, TEXT_MONTH, WEEK, DAY;

        /**
         * Builds a new array on each call, in declaration order, so callers may change it freely.
         */
        public static ViewType[] allViews() {
            return new ViewType[]{AGENDA, CALENDAR, CALENDAR_PLUS_AGENDA, TEXT_MONTH, WEEK, DAY};
        }
    }

}
