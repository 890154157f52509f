/*
 * Wraps the compat text view so that every instance built outside the layout editor scales its
 * text by the app-wide font size setting. It can first swap in a light or dark text appearance
 * read from XML attributes. All constructors funnel into applyStyle, which keeps a static cache of
 * the platform's default text size. The cache is filled on first use and then shared by every
 * instance, so the ratio between the current size and the default carries the scaling.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.FontSizes;

import ru.elvoro.organizer.OrganizerApplication;

public class StylableTextView extends AppCompatTextView {
    /**
     * Cached pixel size of a plain platform TextView, measured once by the first applyStyle call
     * outside edit mode; null until then.
     */
    public static Float defaultTextSize;

    public StylableTextView(Context context) {
        super(context);
        applyStyle(context, null);
    }

    public StylableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs);
    }

    public StylableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(context, attrs);
    }

    public final void applyStyle(Context context, AttributeSet attrs) {
        // Layout editor previews skip styling, so the static cache and the app setting are never
        // touched there.
        if (isInEditMode()) {
            return;
        }
        if (defaultTextSize == null) {
            defaultTextSize = new TextView(context).getTextSize();
        }
        if (attrs != null) {
            final int lightStyleRes = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res-auto",
                    "textAppearanceLight",
                    0);
            final int darkStyleRes = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res-auto",
                    "textAppearanceDark",
                    0);
            // An appearance is applied only when both the light and dark attributes are present;
            // with just one of them the XML style stays as is.
            if (lightStyleRes != 0 && darkStyleRes != 0) {
                final int selectedStyleRes = OrganizerApplication.pickByTheme(
                        lightStyleRes, darkStyleRes, lightStyleRes, lightStyleRes);
                setTextAppearance(context, selectedStyleRes);
            }
        }
        // Scale the text relative to the platform default size by the app's font size setting
        final float ratio = getTextSize() / defaultTextSize;
        setTextSize(FontSizes.textSize * ratio);
    }
}
