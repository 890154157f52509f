/*
 * An image view that picks its drawable by theme from the custom imageLight and imageDark layout
 * attributes. The static applyImageStyle lets other image views reuse the same choice.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import ru.elvoro.organizer.OrganizerApplication;

public class StylableImageView extends AppCompatImageView {
    public StylableImageView(Context context) {
        this(context, null);
    }

    public StylableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StylableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        applyImageStyle(this, attrs);
    }

    /**
     * Absent attributes read as 0. Views with no attribute set are left untouched.
     */
    public static void applyImageStyle(final ImageView view, final AttributeSet attrs){
        if (attrs == null) {
            return;
        }
        final int attrLight = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "imageLight", 0);
        final int attrDark = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "imageDark", 0);
        // The third and fourth choices passed to pickByTheme also read imageLight.
        final int attrLightForMixed = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "imageLight", 0);
        final int attrLightForOther = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "imageLight", 0);

        int resId;
        resId = OrganizerApplication.pickByTheme(attrLight, attrDark, attrLightForMixed, attrLightForOther);

        Drawable img = null;
        // A missing resource, including id 0, throws NotFoundException. It is swallowed, so the
        // image is set to null and any drawable from the layout is cleared.
        try{
            img = view.getResources().getDrawable(resId);
        }catch (Resources.NotFoundException ignored){}

        view.setImageDrawable(img);

    }
}
