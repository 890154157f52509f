/*
 * Models a recurrence rule in the iCalendar RRULE form. It parses "KEY=VALUE" parts separated by
 * semicolons into fields and lets an editor change them through setters. toRRuleString turns the
 * fields back into rule text and toDescription into a localized sentence. Weekday rules live in
 * dayRules, keyed by two-letter code with one rule per weekday, and are always emitted Monday to
 * Sunday. setCount and setUntil each clear the other, so through the setters a rule ends either
 * after a count or at a date. parse never throws: empty or unparsable text yields a
 * CustomRecurrenceRule that keeps the text as it is.
 */
package agenda;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.time.AppLog;
import app.time.TimeZones;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

public class RecurrenceRule {
    public static final String FREQ_KEY = "FREQ";
    public static final String UNTIL_KEY = "UNTIL";
    public static final String COUNT_KEY = "COUNT";
    public static final String BYDAY_KEY = "BYDAY";
    public static final String INTERVAL_KEY = "INTERVAL";
    public static final String BYMONTHDAY_KEY = "BYMONTHDAY";
    public static final String WKST_KEY = "WKST";
    public static final String FREQ_DAILY = "DAILY";
    public static final String FREQ_WEEKLY = "WEEKLY";
    public static final String FREQ_MONTHLY = "MONTHLY";
    public static final String FREQ_YEARLY = "YEARLY";
    public static final String LIST_SEPARATOR = ",";
    public static final String DAY_MO = "MO";
    public static final String DAY_TU = "TU";
    public static final String DAY_WE = "WE";
    public static final String DAY_TH = "TH";
    public static final String DAY_FR = "FR";
    public static final String DAY_SA = "SA";
    public static final String DAY_SU = "SU";
    public static final int MONDAY = Calendar.MONDAY;
    public static final int TUESDAY = Calendar.TUESDAY;
    public static final int THURSDAY = Calendar.THURSDAY;
    public static final int FRIDAY = Calendar.FRIDAY;
    public static final int SATURDAY = Calendar.SATURDAY;
    public static final int SUNDAY = Calendar.SUNDAY;
    public static final int FIRST_ORDINAL = 1;
    public static final int SECOND_ORDINAL = 2;
    /**
     * Maps Calendar weekday constants to the two-letter codes used in BYDAY and WKST; formatDay
     * searches it in reverse.
     */
    public static final Map<Integer, String> DAY_CODES = new HashMap<>();
    public static final Pattern UNTIL_PATTERN;
    public static final Pattern BYDAY_PATTERN;
    public final boolean allDay;
    public final Context context;

    static {
        DAY_CODES.put(MONDAY, DAY_MO);
        DAY_CODES.put(TUESDAY, DAY_TU);
        DAY_CODES.put(Calendar.WEDNESDAY, DAY_WE);
        DAY_CODES.put(THURSDAY, DAY_TH);
        DAY_CODES.put(FRIDAY, DAY_FR);
        DAY_CODES.put(SATURDAY, DAY_SA);
        DAY_CODES.put(SUNDAY, DAY_SU);

        // A date as eight digits in groups 1 to 3, optionally followed by T, six time digits in
        // groups 5 to 7 and Z; a date alone means midnight.
        UNTIL_PATTERN = Pattern.compile("^(\\d{4,4})(\\d{2,2})(\\d{2,2})(T(\\d{2,2})(\\d{2,2})(\\d{2,2})Z)?$");
        // An optional signed single-digit ordinal in group 1 and a two-character day code in group
        // 2, so "-1SU" gives -1 and SU, while "MO" leaves group 1 null.
        BYDAY_PATTERN = Pattern.compile("^(-?\\d)?(\\w{2,2})$");
    }

    /**
     * Written out only when greater than 1; 1 is the default and is omitted from the rule text.
     */
    public int interval = 1;
    public Integer count = null;

    public GregorianCalendar calendar;
    public String frequency = FREQ_DAILY;

    public Date untilDate = null;
    public Integer byMonthDay = null;
    public final Map<String, ByDayRule> dayRules = new HashMap<>();
    /**
     * The default week start is the code for the weekday DateTimeUtils reports as first; it is
     * only written for weekly and monthly rules.
     */
    public String weekStart = DAY_CODES.get(DateTimeUtils.getFirstDayOfWeek());

    public RecurrenceRule(Context context, boolean allDay) {
        this.context = context;
        this.allDay = allDay;
    }

    public RecurrenceRule(Context context, String rrule, boolean allDay) {
        this(context, allDay);

        String[] params = rrule.split(";");
        // Parts are applied in text order: BYDAY is parsed with whatever frequency has been set so
        // far, and of COUNT and UNTIL the later one wins because each setter clears the other.
        for (String param : params) {
            String[] keyValue = param.split("=");

            // Each part must contain "="; a part without one makes keyValue[1] throw, which parse
            // turns into a CustomRecurrenceRule. Unknown keys are ignored.
            String key = keyValue[0];
            String value = keyValue[1];

            if (key.equals(FREQ_KEY)) {
                setFrequency(value);
            } else if (key.equals(UNTIL_KEY)) {
                final Matcher m = UNTIL_PATTERN.matcher(value);
                final boolean foundMatch = m.find();
                // A malformed end date throws, so parse falls back to a CustomRecurrenceRule.
                if (!foundMatch) {
                    throw new IllegalStateException(rrule);
                }

                // Built in GMT with every field zeroed first, so the parsed fields are taken as
                // UTC and milliseconds stay 0; the month is reduced by one because Calendar months
                // start at 0.
                final Calendar until = new GregorianCalendar(TimeZones.getTimeZone("GMT"));
                until.setTimeInMillis(0);
                until.set(
                        Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)) - 1,
                        Integer.parseInt(m.group(3)),
                        m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                        m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
                        m.group(7) == null ? 0 : Integer.parseInt(m.group(7)));
                setUntil(until.getTime());
            } else if (key.equals(COUNT_KEY)) {
                setCount(Integer.parseInt(value));
            } else if (key.equals(BYDAY_KEY)) {
                parseByDay(value);
            } else if (key.equals(INTERVAL_KEY)) {
                setInterval(Integer.parseInt(value));
            } else if (key.equals(WKST_KEY)) {
                setWeekStart(value);
            } else if (key.equals(BYMONTHDAY_KEY)) {
                setByMonthDay(Integer.parseInt(value));
            }
        }
    }

    /**
     * Null rules are skipped, and a comma goes before every rule after the first, giving for
     * example "MO,-1FR".
     */
    public static void appendDay(StringBuilder sb, ByDayRule rule) {
        if (rule != null) {
            if (sb.length() > 0) {
                sb.append(LIST_SEPARATOR);
            }
            sb.append(rule.toRuleString());
        }
    }

    /**
     * Empty text becomes a CustomRecurrenceRule holding that text, and any Throwable from parsing
     * is logged and also yields one; both ignore allDay and are built as all-day.
     */
    public static RecurrenceRule parse(Context context, String text, boolean allDay) {
        RecurrenceRule rrule;
        try {
            rrule = text.equals("") ? new CustomRecurrenceRule(context, text) : new RecurrenceRule(context, text, allDay);
        } catch (Throwable t) {
            AppLog.error("error parse rrule: " + text);
            rrule = new CustomRecurrenceRule(context, text);
        }
        return rrule;
    }

    public static RecurrenceRule create(Context context, boolean allDay) {
        return new RecurrenceRule(context, allDay);
    }


    /**
     * A null builder means the event does not repeat.
     */
    public static String describe(Context context, RecurrenceRule builder) {
        if (builder == null) {
            return context.getString(R.string.one_time_event);
        }
        return builder.toDescription();
    }

    public static String getDescription(Context context, RecurrenceRule rule) {
        return describe(context, rule);
    }

    public RecurrenceRule withStart(GregorianCalendar start) {
        return setCalendar(start);
    }

    public String build() {
        return toRRuleString();
    }

    /**
     * Returns null for a disabled day, which setDayRule treats as removal.
     */
    public static ByDayRule makeRule(boolean enabled, Integer ordinal, String day) {
        return !enabled ? null : new ByDayRule(day, ordinal);
    }

    /**
     * Clears any end date; setUntil does the reverse, so whichever is called last decides how the
     * rule ends.
     */
    public void setCount(Integer count) {
        untilDate = null;
        this.count = count;
    }

    /**
     * Keeps at most one rule per weekday: enabling replaces any previous ordinal for that day, and
     * disabling removes it.
     */
    public final void setDayRule(boolean enabled, Integer ordinal, String day) {
        final ByDayRule rule = makeRule(enabled, ordinal, day);
        if (rule != null) {
            dayRules.put(day, rule);
        } else {
            dayRules.remove(day);
        }
    }

    public RecurrenceRule setCalendar(GregorianCalendar calendar) {
        this.calendar = calendar;
        return this;
    }

    public void setFrequency(String freq) {
        this.frequency = freq;
    }

    public void setFridayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_FR);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMondayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_MO);
    }

    public void setSaturdayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_SA);
    }

    public void setSundayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_SU);
    }

    public void setThursdayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_TH);
    }

    public void setTuesdayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_TU);
    }

    public void setUntil(Date item) {
        count = null;
        untilDate = item;
    }

    public void setWednesdayRule(boolean enabled, Integer ordinal) {
        setDayRule(enabled, ordinal, DAY_WE);
    }

    public void setWeekStart(String weekStart) {
        this.weekStart = weekStart;
    }

    /**
     * Days are described in a fixed Monday-to-Sunday order, and formatDay gets addComma true once
     * an earlier day has produced text. Absent days therefore leave no stray separators.
     */
    public final String describeDays(Context context) {
        if (!hasDayRules()) {
            return "";
        }

        StringBuilder daysString = new StringBuilder();
        daysString.append(formatDay(context, getMondayRule(), daysString.length() != 0));
        daysString.append(formatDay(context, getTuesdayRule(), daysString.length() != 0));
        daysString.append(formatDay(context, getWednesdayRule(), daysString.length() != 0));
        daysString.append(formatDay(context, getThursdayRule(), daysString.length() != 0));
        daysString.append(formatDay(context, getFridayRule(), daysString.length() != 0));
        daysString.append(formatDay(context, getSaturdayRule(), daysString.length() != 0));
        daysString.append(formatDay(context, getSundayRule(), daysString.length() != 0));

        return daysString.toString();
    }

    /**
     * Builds "<repeat part>, <end part>" and leaves the end part off when neither count nor end
     * date is set. Any exception is logged with the rule's fields and replaced by the generic
     * particular text. This includes the ones thrown on purpose for combinations it cannot
     * describe.
     */
    public String toDescription() {
        String repeatRule;
        String endsRule;
        String frequencyRule;

        try {
            if (untilDate != null) {
                final DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
                // For all-day events the stored end is exclusive, so show the previous day
                final Date date = DateTimeUtils.addTimeZoneOffset(allDay ? new Date(untilDate.getTime() - DateUtils.DAY_IN_MILLIS) : untilDate);
                endsRule = String.format("%s %s", context.getString(R.string.rrule_description_until), dateFormat.format(date));
            } else {
                // endsRule stays null without a count; it is then not used, because the final
                // format needs count or untilDate.
                endsRule = (count != null) ? String.format(Locale.getDefault(), "%d %s", count, context.getString(R.string.rrule_description_count)) : null;
            }
            if (frequency.equals(FREQ_DAILY)) {
                // Daily and yearly rules with weekday or month-day parts are not described; the
                // exception falls through to the generic text.
                if (hasDayRules() || byMonthDay != null) {
                    throw new IllegalStateException();
                } else {
                    if (interval > 1) {
                        frequencyRule = String.format(Locale.getDefault(), "%s %d %s", context.getString(R.string.rrule_description_every), interval, context.getString(R.string.rrule_description_daily_cut));
                    } else {
                        frequencyRule = context.getString(R.string.recurrence_edit_repeats_daily);
                    }
                    repeatRule = frequencyRule;
                }
            } else if (frequency.equals(FREQ_YEARLY)) {
                if (hasDayRules() || byMonthDay != null) {
                    throw new IllegalStateException();
                } else {
                    if (interval > 1) {
                        frequencyRule = String.format(Locale.getDefault(), "%s %d %s", context.getString(R.string.rrule_description_every), interval, context.getString(R.string.rrule_description_year_cut));
                    } else {
                        frequencyRule = context.getString(R.string.recurrence_edit_repeats_yearly);
                    }
                    repeatRule = frequencyRule;
                }
            } else if (frequency.equals(FREQ_MONTHLY)) {
                // An interval above 1 is spelled out with its number; interval 3 gives the every
                // text, 3 and the month word, while interval 1 uses the plain monthly string.
                if (interval > 1) {
                    frequencyRule = String.format(Locale.getDefault(), "%s %d %s", context.getString(R.string.rrule_description_every), interval, context.getString(R.string.rrule_description_month_cut));
                } else {
                    frequencyRule = context.getString(R.string.recurrence_edit_repeats_monthly);
                }
                // Weekday rules take precedence over a month day when both are set.
                if (hasDayRules()) {
                    frequencyRule = String.format("%s (%s)", frequencyRule, String.format("%s", describeDays(context)));
                } else if (byMonthDay != null) {
                    frequencyRule = String.format("%s (%s)", frequencyRule, String.format(Locale.getDefault(), "%d %s", byMonthDay, context.getString(R.string.rrule_description_date)));
                }
                repeatRule = frequencyRule;
            } else if (frequency.equals(FREQ_WEEKLY)) {
                if (interval > 1) {
                    frequencyRule = String.format(Locale.getDefault(), "%s %d %s", context.getString(R.string.rrule_description_every), interval, context.getString(R.string.rrule_description_week_cut));
                } else {
                    frequencyRule = context.getString(R.string.recurrence_edit_repeats_weekly);
                }
                String days = describeDays(context);
                // An empty day list leaves the plain weekly text without parentheses.
                if (days.trim().length() > 0) {
                    frequencyRule = String.format("%s (%s)", frequencyRule, days);
                } else {
                    frequencyRule = String.format("%s", frequencyRule);
                }
                repeatRule = frequencyRule;
            } else {
                throw new IllegalStateException();
            }
            // Example: weekly, interval 2, Monday and Friday, count 5 gives the every-2-weeks
            // text, then the two days in parentheses, then a comma and "5" with the count word.
            return (untilDate == null && count == null) ? repeatRule : String.format("%s, %s", repeatRule, endsRule);
        } catch (Throwable tr) {
            AppLog.error("isPresentByDay()=" + this.hasDayRules() + "\n" +
                    "mFreq=" + frequency + "\n" +
                    "mCount=" + count + "\n" +
                    "mInterval=" + interval + "\n" +
                    "mByMonthDay=" + byMonthDay + "\n" +
                    "mUntil=" + untilDate
            );
            return context.getString(R.string.rrule_description_particular);
        }
    }

    public Integer getByMonthDay() {
        return byMonthDay;
    }

    public Integer getCount() {
        return count;
    }

    /**
     * An ordinal of null reads as every, 1 as first and -1 as last; any other value falls back to
     * the generic particular text. The day name comes from mapping the code back to its Calendar
     * weekday through DAY_CODES. That weekday is then set on a current-date calendar and formatted
     * with pattern "E", the short weekday name in the default locale.
     */
    public final String formatDay(Context context, ByDayRule rule, boolean addComma) {
        if (rule == null) {
            return "";
        }
        String ordinalSuffix;
        Integer ordinal = rule.getOrdinal();

        if (ordinal == null) {
            ordinalSuffix = context.getString(R.string.rrule_description_every);
        } else {
            ordinal = rule.getOrdinal();
            if (ordinal == FIRST_ORDINAL) {
                ordinalSuffix = context.getString(R.string.rrule_description_first);
            } else if (ordinal == -1) {
                ordinalSuffix = context.getString(R.string.rrule_description_last);
            } else {
                ordinalSuffix = context.getString(R.string.rrule_description_particular);
            }
        }

        int dayNum = -1;
        DateFormat dateFormat = new SimpleDateFormat("E");
        final Calendar calendar = new GregorianCalendar();
        for (Map.Entry<Integer, String> entry : DAY_CODES.entrySet()) {
            if (entry.getValue().equals(rule.getDayCode())) {
                dayNum = entry.getKey();
                break;
            }
        }
        // Only the weekday field matters; the rest of the calendar stays at the current date.
        calendar.set(Calendar.DAY_OF_WEEK, dayNum);

        if (addComma) {
            return String.format(", %s %s", ordinalSuffix, dateFormat.format(calendar.getTime()));
        } else {
            return String.format("%s %s", ordinalSuffix, dateFormat.format(calendar.getTime()));
        }
    }

    public GregorianCalendar getCalendar() {
        return calendar;
    }

    public String getFrequency() {
        return frequency;
    }

    public ByDayRule getFridayRule() {
        return dayRules.get(DAY_FR);
    }

    public int getInterval() {
        return interval;
    }

    public ByDayRule getMondayRule() {
        return dayRules.get(DAY_MO);
    }

    public ByDayRule getSaturdayRule() {
        return dayRules.get(DAY_SA);
    }

    public ByDayRule getSundayRule() {
        return dayRules.get(DAY_SU);
    }

    public ByDayRule getThursdayRule() {
        return dayRules.get(DAY_TH);
    }

    public ByDayRule getTuesdayRule() {
        return dayRules.get(DAY_TU);
    }

    public Date getUntil() {
        return untilDate;
    }

    public ByDayRule getWednesdayRule() {
        return dayRules.get(DAY_WE);
    }

    public final boolean hasDayRules() {
        return (dayRules.size() > 0);
    }

    /**
     * Returns null rather than an empty string when no weekday has a rule, so toRRuleString can
     * leave BYDAY out.
     */
    public final String buildByDay() {
        StringBuilder rstring = new StringBuilder();
        appendDay(rstring, getMondayRule());
        appendDay(rstring, getTuesdayRule());
        appendDay(rstring, getWednesdayRule());
        appendDay(rstring, getThursdayRule());
        appendDay(rstring, getFridayRule());
        appendDay(rstring, getSaturdayRule());
        appendDay(rstring, getSundayRule());

        return (rstring.length() == 0 ? null : rstring.toString());
    }

    /**
     * Parts are written in a fixed order: FREQ, WKST, UNTIL, COUNT, INTERVAL, BYMONTHDAY, BYDAY.
     * WKST and BYDAY appear only for weekly and monthly rules, and BYMONTHDAY only for monthly
     * ones. Weekly, interval 2, week start MO and days MO and FR give
     * "FREQ=WEEKLY;WKST=MO;INTERVAL=2;BYDAY=MO,FR". Day rules held on a daily or yearly rule are
     * not written.
     */
    public String toRRuleString() {
        StringBuilder rrule = new StringBuilder();

        rrule.append(FREQ_KEY);
        rrule.append("=");
        rrule.append(frequency);

        if (this.frequency.equals(FREQ_WEEKLY) || this.frequency.equals(FREQ_MONTHLY)) {
            rrule.append(";");
            rrule.append(WKST_KEY);
            rrule.append("=");
            rrule.append(this.weekStart);
        }

        if (untilDate != null) {
            Calendar gmtCalendar = Calendar.getInstance(TimeZones.getTimeZone("UTC"));
            gmtCalendar.setTimeInMillis(untilDate.getTime());

            // A time part is only written when the end is not at midnight UTC
            String format = "yyyyMMdd";
            if (gmtCalendar.get(Calendar.HOUR_OF_DAY) != 0 || gmtCalendar.get(Calendar.MINUTE) != 0 || gmtCalendar.get(Calendar.SECOND) != 0) {
                format += "'T'HHmmss'Z'";
            }
            final DateFormat dateFormat = new SimpleDateFormat(format);
            // Formatting in UTC matches the Z suffix and the GMT reading in the constructor.
            dateFormat.setTimeZone(TimeZones.getTimeZone("UTC"));
            rrule.append(";");
            rrule.append(UNTIL_KEY);
            rrule.append("=");
            rrule.append(dateFormat.format(untilDate));
        }

        if (count != null) {
            int cnt = (count == null) ? 1 : count;
            rrule.append(";");
            rrule.append(COUNT_KEY);
            rrule.append("=");
            rrule.append(cnt);
        }

        if (interval > 1) {
            rrule.append(";");
            rrule.append(INTERVAL_KEY);
            rrule.append("=");
            rrule.append(interval);
        }

        if (this.frequency.equals(FREQ_MONTHLY) && byMonthDay != null) {
            rrule.append(";");
            rrule.append(BYMONTHDAY_KEY);
            rrule.append("=");
            rrule.append(byMonthDay);
        }

        if (this.frequency.equals(FREQ_WEEKLY) || this.frequency.equals(FREQ_MONTHLY)) {
            String byday = buildByDay();
            if (byday != null) {
                rrule.append(";");
                rrule.append(BYDAY_KEY);
                rrule.append("=");
                rrule.append(byday);
            }
        }

        return rrule.toString();
    }

    public String getOriginal() {
        return null;
    }

    /**
     * Splits a comma list and records each day through its setter. Only monthly and weekly rules
     * accept an ordinal prefix; for other frequencies the whole token must be a bare code, so
     * "1MO" throws there. Any unknown code throws IllegalStateException with the whole value.
     */
    public final void parseByDay(String value) {
        List<String> ruleDays = new ArrayList<>();
        if (value.contains(LIST_SEPARATOR)) {
            final String[] parts = value.split(LIST_SEPARATOR);
            Collections.addAll(ruleDays, parts);
        } else {
            ruleDays.add(value);
        }

        for (String ruleDay : ruleDays) {
            String byDay = ruleDay;
            Integer ordinal = null;

            // Monthly and weekly rules may prefix the day with an ordinal such as "-1"
            if (frequency.equals(FREQ_MONTHLY) || frequency.equals(FREQ_WEEKLY)) {
                final Matcher m = BYDAY_PATTERN.matcher(ruleDay);
                final boolean found = m.find();
                if (!found) {
                    throw new IllegalStateException(value);
                }

                String ord = m.group(1);
                if (ord != null) {
                    ordinal = Integer.valueOf(ord);
                }
                byDay = m.group(2);
            }

            if (DAY_MO.equals(byDay)) {
                setMondayRule(true, ordinal);
            } else if (DAY_TU.equals(byDay)) {
                setTuesdayRule(true, ordinal);
            } else if (DAY_WE.equals(byDay)) {
                setWednesdayRule(true, ordinal);
            } else if (DAY_TH.equals(byDay)) {
                setThursdayRule(true, ordinal);
            } else if (DAY_FR.equals(byDay)) {
                setFridayRule(true, ordinal);
            } else if (DAY_SA.equals(byDay)) {
                setSaturdayRule(true, ordinal);
            } else if (DAY_SU.equals(byDay)) {
                setSundayRule(true, ordinal);
            } else {
                throw new IllegalStateException(value);
            }
        }
    }

    public void setByMonthDay(Integer byMonthDay) {
        this.byMonthDay = byMonthDay;
    }

    /**
     * One BYDAY entry: a two-letter day code with an optional ordinal, where a null ordinal is
     * described as every.
     */
    public static class ByDayRule {
        public final Integer ordinal;
        public final String day;

        public ByDayRule(String day, Integer ordinal) {
            this.ordinal = ordinal;
            this.day = day;
        }

        public final Integer getOrdinal() {
            return ordinal;
        }

        /**
         * Prefixes the ordinal when set, so -1 and SU give "-1SU" and a null ordinal gives "SU".
         */
        public final String toRuleString() {
            return (ordinal != null) ? ordinal + day : day;
        }

        public final String getDayCode() {
            return day;
        }
    }
}
