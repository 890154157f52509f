/*
 * Classifies a recurrence rule as one of the plain daily, weekly, monthly or yearly cases; each
 * check needs the matching frequency and a rule that passes isSimpleRule.
 */
package agenda;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecurrenceRules {
    public static boolean isDaily(RecurrenceRule rrule) {
        return RecurrenceRule.FREQ_DAILY.equals(rrule.getFrequency()) && isSimpleRule(rrule);
    }

    public static boolean isMonthly(RecurrenceRule rrule) {
        return RecurrenceRule.FREQ_MONTHLY.equals(rrule.getFrequency()) && isSimpleRule(rrule);
    }

    // A simple rule has at most one day rule, without ordinal and on the start weekday,
    // interval 1, no end and a month day equal to the start day if set.
    public static boolean isSimpleRule(RecurrenceRule rrule) {
        // The order of this list does not matter; only how many rules are present and what the
        // first one holds.
        final List<RecurrenceRule.ByDayRule> rules = new ArrayList<>();
        rules.add(rrule.getMondayRule());
        rules.add(rrule.getTuesdayRule());
        rules.add(rrule.getThursdayRule());
        rules.add(rrule.getWednesdayRule());
        rules.add(rrule.getFridayRule());
        rules.add(rrule.getSaturdayRule());
        rules.add(rrule.getSundayRule());
        boolean present = false;
        boolean allRulesMatch = false;

        // The first non-null rule decides allRulesMatch; meeting a second one forces it false and
        // stops the loop.
        for (RecurrenceRule.ByDayRule rule : rules) {
            if (rule == null) {
                continue;
            }
            if (present) {
                allRulesMatch = false;
                present = true;
                break;
            }
            // Needs getCalendar to be set whenever a day rule exists, and again for the month-day
            // check below. With a Monday start, "MO" alone is simple; "MO,WE" or "1MO" is not.
            allRulesMatch = rule.getOrdinal() == null && RecurrenceRule.DAY_CODES.get(rrule.getCalendar().get(Calendar.DAY_OF_WEEK)).equals(rule.getDayCode());
            present = true;
        }
        return (allRulesMatch || !present) && rrule.getInterval() == 1 && rrule.getUntil() == null && rrule.getCount() == null && (rrule.getByMonthDay() == null || rrule.getByMonthDay().equals(rrule.getCalendar().get(Calendar.DAY_OF_MONTH)));
    }

    public static boolean isWeekly(RecurrenceRule rrule) {
        return RecurrenceRule.FREQ_WEEKLY.equals(rrule.getFrequency()) && isSimpleRule(rrule);
    }

    public static boolean isYearly(RecurrenceRule rrule) {
        return RecurrenceRule.FREQ_YEARLY.equals(rrule.getFrequency()) && isSimpleRule(rrule);
    }
}
