/*
 * Holds one dated entry (lookup key, date, type label, display name and separator) and formats
 * labels that add the number of years since its date. The static formatters take every value as an
 * argument, and formatLabel applies them to the stored fields. A date whose converted year is 0 or
 * 1 gets no year count.
 */
package agenda;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import java.util.Date;
import java.util.Locale;

import ru.elvoro.organizer.DateTimeUtils;

public class EventSummary {
    public final String lookupKey;
    public final Date date;
    public final String typeLabel;
    public final String displayName;
    public final String separator;

	public EventSummary(final String lookupKey, final Date date, final String typeLabel, final String displayName, final String separator) {
		this.lookupKey = lookupKey;
		// The date is cloned, so later changes to the caller's Date object leave this entry
		// unchanged.
		this.date = (Date) date.clone();
        this.typeLabel = typeLabel;
        this.displayName = displayName;
        this.separator = separator;
	}

	public int ageAt(int year) {
		return yearsBetween(year, date);
	}

	public static int yearsBetween(int year, Date date) {
		// Adds BASE_YEAR to Date.getYear before subtracting, which counts whole calendar years and
		// ignores month and day.
		return year - (date.getYear() + DateTimeUtils.BASE_YEAR);
	}

	public static CharSequence formatEventLabel(Date today, String typeLabel, String displayName, String separator, Date date, String owner) {
        String result = "";
        // Dates whose converted year is 0 or 1 show only the name, separator and type.
        if ((date.getYear() == -DateTimeUtils.BASE_YEAR) || (date.getYear() == 1 - DateTimeUtils.BASE_YEAR)) {
            result += String.format("%1$s%2$s %3$s", displayName, separator, typeLabel);
        } else {
            // The arguments are positional: name, separator, count, then type in parentheses. For
            // name "N", separator ":", type "Birthday", date year 1990 and today 2024, the label
            // is "N: 34 (Birthday)".
            result += String.format(Locale.getDefault(), "%1$s%4$s %3$d (%2$s)", displayName, typeLabel, yearsBetween(today.getYear() + DateTimeUtils.BASE_YEAR, date), separator);
        }
        if (owner != null && !owner.isEmpty()) {
            result += "\n";
            // The span starts at the newline, so the whole owner line is drawn at 60% size.
            int index = result.length()-1;
            result += owner;
            int ind2 = result.length();
            SpannableString spannable = new SpannableString(result);
            spannable.setSpan(new RelativeSizeSpan(0.6f), index, ind2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannable;
        }
        return result;
	}

    public static CharSequence formatSubLabel(Date today, String eventName, Date date, String owner) {
        String result = "";
        // Uses the same year rule as formatEventLabel but returns plain text, with the owner on
        // its own line at normal size.
        if ((date.getYear() == -DateTimeUtils.BASE_YEAR) || (date.getYear() == 1 - DateTimeUtils.BASE_YEAR)) {
            result += eventName;
        } else {
            result += String.format("%1$s (%2$s)", eventName, yearsBetween(today.getYear() + DateTimeUtils.BASE_YEAR, date));
        }

        if (!TextUtils.isEmpty(owner)) {
            result += "\n" + owner;
        }

        return result;
    }

	public String formatLabel(final Date today) {
		// A null owner keeps the result a plain String.
		return formatEventLabel(today, typeLabel, displayName, separator, date, null).toString();
	}

	public final Date getDate() {
		return date;
	}

	public final String getLookupKey() {
		return lookupKey;
	}
}
