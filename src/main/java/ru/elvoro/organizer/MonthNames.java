/*
 * Returns a capitalised month name for a date, using a resource array under a Russian locale and a
 * default-locale "MMMM" formatter otherwise.
 */
package ru.elvoro.organizer;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.elvoro.organizer.trial.R;

public class MonthNames {

    public static SimpleDateFormat formatter;

    static {
        initFormatter();
    }

    public static String formatMonth(Date date) {
        String month;
        if (isRussianLocale()) {
            String[] names = OrganizerApplication.getContext().getResources().getStringArray(R.array.russian_months_long);
            // getMonth is zero-based, so January picks names[0].
            month = names[date.getMonth()];
        } else {
            month = formatter.format(date);
        }
        // For example "january" becomes "January"; names of one character or fewer are left as is.
        if (month.length() > 1) {
            month = month.substring(0, 1).toUpperCase() + month.substring(1);
        }
        return month;
    }

    public static void initFormatter() {
        formatter = new SimpleDateFormat("MMMM");
    }

    public static boolean isRussianLocale() {
        return OrganizerApplication.getContext().getResources().getConfiguration().locale.getLanguage().equals("ru");
    }
}
