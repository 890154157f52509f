/*
 * Shared text sizing: unit conversions based on the application's display metrics, and a text size
 * chosen from the user preference and measured when the class loads. initTextMetrics maps the
 * preference to a size in sp and records the pixel height and width of a bold digit in public
 * static fields. Calling it again recomputes these fields and replaces paint.
 */
package app.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;

public final class FontSizes {

    public static final int SIZE_SMALL = 12;
    public static final int SIZE_NORMAL = 16;
    public static final int SIZE_BIG = 22;
    public static final int SIZE_HUGE = 25;

    /**
     * Computed at class load, so the application context must already be available when FontSizes
     * is first used.
     */
    public static final float DP2 = dpToPx(2);

    public static float textSize = SIZE_NORMAL;
    public static int textHeight = 0;
    public static int textWidth = 0;
    public static Paint paint;

    static {
        initTextMetrics();
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, OrganizerApplication.getContext().getResources().getDisplayMetrics());
    }

    public static int dimensionToPx(float dpi, float metric) {
        // Converts using a physical dpi, e.g. 10 with an xdpi of 320 gives round(320 / 160 * 10) =
        // 20.
        return Math.round(metric / 160 * dpi);
    }

    public static int dpToPxX(float dpi, final Context context) {
        return dimensionToPx(dpi, context.getResources().getDisplayMetrics().xdpi);
    }

    public static int dpToPxY(float dpi, final Context context) {
        return dimensionToPx(dpi, context.getResources().getDisplayMetrics().ydpi);
    }

    public static float pxToSp(float px) {
        return px / OrganizerApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    public static float spToPx(float sp) {
        // With a scaledDensity of 2, 16 sp becomes 32 px.
        return sp * OrganizerApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
    }


    public static void initTextMetrics() {
        String s = PreferenceHelper.getTextSize();

        // Any value other than the four names falls back to the normal size of 16.
        if (s.equals("small")) {
            textSize = SIZE_SMALL;
        } else if (s.equals("normal")) {
            textSize = SIZE_NORMAL;
        } else if (s.equals("big")) {
            textSize = SIZE_BIG;
        } else if (s.equals("huge")) {
            textSize = SIZE_HUGE;
        } else {
            textSize = SIZE_NORMAL;
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect r = new Rect();
        paint.setTextSize(spToPx(textSize));
        String str = "9";
        paint.getTextBounds(str, 0, str.length(), r);
        textHeight = r.height();
        textWidth = r.width();
    }
}
