/*
 * Holds one calendar's row data as final fields and parses its comma-separated allowedReminders
 * string into a list of reminder types when it is constructed. Two instances are equal, and hash
 * alike, when their calendarId values match. Access checks compare accessLevel against the
 * CalendarContract access constants. Reminder lookups through hasReminder read the raw
 * allowedReminders string when it is non-empty and fall back to the parsed list only when it is
 * null or empty.
 */
package ru.elvoro.organizer.model;

import android.provider.CalendarContract;

import com.google.api.client.util.Lists;
import com.google.common.base.Splitter;

import app.time.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public final class Calendar {
    /* Calendar row id */
    public final long calendarId;

    public final String ownerAccount;

    public final int accessLevel;

    public final int color;
    public final String title;

    @SuppressWarnings("UnusedDeclaration")
    public final String colorKey;

    public final String accountName;
    public final String accountType;
    public final boolean syncEvents;
    public final String timeZone;

    /**
     * Raw comma-separated integer list. The constructor parses it into reminders, and hasReminder
     * matches against it as text.
     */
    public final String allowedReminders;

    public final int maxReminders;

    /**
     * The selection state of the calendar.
     */
    public final boolean visible;

    /**
     * getReminders returns this list itself, not a copy, so callers share and can change it.
     */
    public final ArrayList<Integer> reminders = new ArrayList<Integer>();

    public static class ParseReminderException extends Exception {
    }

    public Calendar(
            final int calendarId,
            final String title,
            final int color,
            final String colorKey,
            final int accessLevel,
            final String accountName,
            final String accountType,
            final boolean syncEvents,
            final String ownerAccount,
            final String timeZone,
            final String allowedReminders,
            final @SuppressWarnings({"SameParameterValue"}) int maxReminders,
            final boolean visible) {
        this.calendarId = calendarId;
        this.title = title;
        this.color = color;
        this.colorKey = colorKey;
        this.accessLevel = accessLevel;
        this.accountName = accountName;
        this.accountType = accountType;
        this.syncEvents = syncEvents;
        this.ownerAccount = ownerAccount;
        this.timeZone = timeZone;
        this.allowedReminders = allowedReminders;
        this.maxReminders = maxReminders;
        this.visible = visible;

        // A null or empty string yields the single default entry 1. Otherwise each comma-separated
        // piece is parsed and zeros are dropped, so "0,1,2" gives [1, 2].
        if (allowedReminders == null || allowedReminders.equals("")) {
            reminders.add(1);
        } else {
            try {
                final List<String> list =  Lists.newArrayList(Splitter.on(",").split(allowedReminders));
                for (final String element : list) {
                    int reminder = Integer.parseInt(element);
                    if (reminder != 0){
                        reminders.add(reminder);
                    }
                }
            } catch (Exception ignore) {
                reminders.clear();
                reminders.add(1);
            }
        }
    }

    public boolean isWritable() {
        // A calendar counts as writable at contributor access or any higher level, such as editor
        // or owner.
        return accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    public boolean hasReminderMethod1() {
        return hasReminder(1);
    }

    public boolean hasReminderMethod2() {
        return hasReminder(2);
    }

    public boolean hasReminderMethod3() {
        return hasReminder(3);
    }

    /**
     * When the string is null or empty, the parsed list holds only 1, so only type 1 returns true.
     * Otherwise the raw pieces are compared as exact text, so "0" matches type 0 even though the
     * parsed list drops it, and " 2" does not match type 2.
     */
    public final boolean hasReminder(int type) {
        if (allowedReminders == null || allowedReminders.equals("")) return reminders.contains(type);
        if (allowedReminders != null) {
            final String[] values = allowedReminders.split(",");
            for (final String value : values) {
                if (value.equals(String.valueOf(type))) return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object object) {
        boolean result = (this == object);
        if (!result && object instanceof Calendar) {
            result = calendarId == ((Calendar) object).calendarId;
        }
        return result;
    }

    public long getId() {
        return calendarId;
    }

    /** The account that owns the calendar. */
    public String getOwnerAccount() {
        return ownerAccount;
    }

    /** The sync account's name. */
    public String getAccountName() {
        return accountName;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAllowedReminders() {
        return allowedReminders;
    }

    @Override
    public int hashCode() {
        // This depends only on calendarId, which keeps it consistent with equals. The id is cast
        // to int first, so id 5 gives 5*133+76 = 741, and ids that differ only above the low 32
        // bits share a hash.
        return (int) calendarId * 133 + 76;
    }

    public List<Integer> getReminders() {
        return reminders;
    }

    public int getColor() {
        return color;
    }

    public CharSequence formatTitleWithAccount(final int secondaryColor) {
        // Combines the title and the account name into styled text, with secondaryColor passed on
        // to TextFormatter.
        return TextFormatter.format(title, accountName, secondaryColor);
    }

    public long getCalendarId() {
        return calendarId;
    }

    public boolean isSyncEvents() {
        return syncEvents;
    }

    public int getMaxReminders() {
        return maxReminders;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasColorKey() {
        // A key counts as present only when it is non-null and non-empty.
        return colorKey != null && !colorKey.equals("");
    }

    @Override
    public String toString() {
        // Returns only the title, so any default string rendering of a calendar shows its title.
        return title;
    }

}
