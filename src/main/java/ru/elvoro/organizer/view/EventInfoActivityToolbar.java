/*
 * Title bar for the event details screen: it inflates its layout into itself and, once inflation
 * finishes, replaces the edit button image with a copy of the light edit drawable tinted in the
 * current theme's text color.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import ru.elvoro.organizer.theme.AppTheme;

public class EventInfoActivityToolbar extends ActivityToolbar {
    public EventInfoActivityToolbar(Context context) {
        this(context, null);
    }

    public EventInfoActivityToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final protected void inflate() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.event_info_titlebar, this, true);
    }

    /**
     * окрашивание иконки редактирования в цвет текущей темы
     */
    @Override
    final protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView editButton = (ImageView) findViewById(R.id.eventinfo_titlebar_edit);
        // Tinting runs only here, so the icon keeps the color of the theme active at inflation.
        editButton.setImageBitmap(IconTinter.createTintedBitmap(mContext, AppTheme.getCurrent().getTextColor(), R.drawable.edit_light));
    }
}
