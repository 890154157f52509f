package app.time;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/**
 * Two-part labels: a main text and a smaller secondary part (a date's weekday, a calendar's account).
 */
public final class TextFormatter {
    static final float SECONDARY_SIZE = 0.8f;

    private TextFormatter() {
    }

    /** The text, with the part from {@code secondaryStart} on set smaller. */
    public static CharSequence format(String text, int secondaryStart) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        if (secondaryStart >= 0 && secondaryStart < text.length()) {
            sb.setSpan(new RelativeSizeSpan(SECONDARY_SIZE), secondaryStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** The title, and under it the secondary text, smaller and in {@code secondaryColor}. */
    public static CharSequence format(String title, String secondary, int secondaryColor) {
        SpannableStringBuilder sb = new SpannableStringBuilder(title == null ? "" : title);
        if (!TextUtils.isEmpty(secondary)) {
            sb.append('\n');
            int start = sb.length();
            sb.append(secondary);
            sb.setSpan(new ForegroundColorSpan(secondaryColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new RelativeSizeSpan(SECONDARY_SIZE), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static CharSequence formatTitle(String title, String secondary, int secondaryColor) {
        return format(title, secondary, secondaryColor);
    }

    public static CharSequence formatCalendarTitle(String title, String secondary, int secondaryColor) {
        return format(title, secondary, secondaryColor);
    }

    public static CharSequence formatCalendarLabel(String title, String secondary, int secondaryColor) {
        return format(title, secondary, secondaryColor);
    }
}
