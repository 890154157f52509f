/*
 * Text field that takes its size, colors and, on tablets, a bordered background from AppTheme when
 * it is constructed.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.elvoro.organizer.theme.AppTheme;

public class StylableEditView extends EditText
{
    public StylableEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Skipped in the layout editor preview, so theme lookups run only on a device.
        if (!isInEditMode())
        {
            setTextSize(AppTheme.getInstance().textSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // The hint reuses the text color, passed with alpha 60 to ColorUtils.withAlpha.
                setHintTextColor(ColorUtils.withAlpha(60, AppTheme.getInstance().getTextColor()));
                setTextColor(AppTheme.getInstance().getTextColor());
            }
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            // setBackground exists only from Jelly Bean on, so older tablets and all phones keep
            // the default background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isTablet)
            {

                Drawable background = getResources().getDrawable(R.drawable.textview_tablet_border);
                if (background != null)
                {
                    // The cast assumes the drawable is a layer list; the accent underline and the
                    // background-colored border are each stroked 2 pixels wide.
                    LayerDrawable border = (LayerDrawable) background;
                    GradientDrawable topLine = (GradientDrawable) border.findDrawableByLayerId(R.id.edit_rect_underline);
                    if (topLine != null) topLine.setStroke(2, AppTheme.getInstance().getAccentColor());
                    GradientDrawable mainLayer = (GradientDrawable) border.findDrawableByLayerId(R.id.edit_rect_background);
                    if (mainLayer != null) mainLayer.setStroke(2, AppTheme.getInstance().getBackgroundColor());
                    setBackground(background);
                    // Padding of 3 dp vertically and 5 dp horizontally, converted to pixels,
                    // replaces the padding that setBackground takes from the drawable.
                    int paddingVertical = AppTheme.dpToPx(3.0F, context);
                    int paddingHorizontal = AppTheme.dpToPx(5.0F, context);
                    setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                }
            }
        }
    }
}
