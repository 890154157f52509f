/*
 * Colours widgets. An ImageView gets a rounded swatch filled with the colour and outlined in a
 * darker shade, optionally with a check icon on top whose variant depends on a luma test of the
 * colour. A TextView only gets the colour as its text colour, and any other view type is left
 * unchanged.
 */
package ru.elvoro.organizer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.core.FontSizes;
import ru.elvoro.organizer.trial.R;

public class ColorUtils {
    public static final int LUMA_THRESHOLD = 150;

    /**
     * Weighted luma using integer percentages 30/59/11 of red, green and blue, range 0..255. Pure
     * red gives 7650/100 = 76, so it is dark. Grey 150,150,150 gives exactly 150, which still
     * counts as dark because the test is <=.
     */
    public static boolean isDark(int color) {
        int luma = (30 * Color.red(color) + 59 * Color.green(color) + 11 * Color.blue(color)) / 100;
        return luma <= LUMA_THRESHOLD;
    }

    public static void applyColorToView(View view, int color, boolean drawCheck) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Context context = imageView.getContext();
            Resources resources = context.getResources();
            GradientDrawable shape;
            Drawable background = imageView.getDrawable();
            // Reuses the current drawable only when it is a bare GradientDrawable. After a call
            // with drawCheck the image holds a LayerDrawable, so a fresh rectangle with 2dp
            // corners is built instead.
            if (background instanceof GradientDrawable) {
                shape = (GradientDrawable) background;
            } else {
                shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius(FontSizes.dpToPx(2.0f));
            }
            // Each channel is scaled by 192/256 = 3/4 with integer division, e.g. 200 becomes 150;
            // this shade is used for the 2dp stroke.
            int darkerColor = Color.rgb(Color.red(color)*192/256, Color.green(color)*192/256, Color.blue(color)*192/256);
            shape.setColor(color);
            shape.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics()), darkerColor);
            if (drawCheck) {
                Resources r = view.getResources();
                // The cast assumes both icons decode to a BitmapDrawable. Which icon is used
                // follows isDark, and the icon is layered above the shape so the fill stays
                // visible around it.
                BitmapDrawable checkBitmap = (BitmapDrawable) ResourcesCompat.getDrawable(r, (ColorUtils.isDark(color)
                        ? R.drawable.ic_menu_accept_dark
                        : R.drawable.ic_menu_accept_light), null);
                checkBitmap.setGravity(Gravity.CENTER);
                background = new LayerDrawable(new Drawable[] {shape, checkBitmap});
            } else {
                background = shape;
            }
            imageView.setImageDrawable(background);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }
}
