/*
 * Binds a day header row: the label shows the full date, and its text appearance is picked from
 * eight styles. Three flags choose the style: whether the day falls on a weekend, whether it is
 * today, and whether Theme_Organizer is the current theme. initViews must run before bind, since
 * it looks up the label and wires the add-event and add-task buttons to the inherited addEvent and
 * addTask actions.
 */
package app.agenda;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.ThemeHelper;
import ru.elvoro.organizer.trial.R;

public final class AgendaDayHolder extends ItemHolder {
    public TextView label;

    public AgendaDayHolder(LineItem line, View view) {
        super(line, view);
    }

    @Override
    public void bind(Context context) {
        AgendaDateLine line = (AgendaDayLine) (this.item);
        label.setText(DateTimeUtils.formatFullDate(this.context, line.getDate()));
        boolean holiday = DateTimeUtils.isWeekend(DateTimeUtils.toGregorianCalendar(line.getDate()));
        // Compared with the current clock each time bind runs, so a header that is rebound after
        // midnight gets the today style moved to the new date.
        boolean today = DateTimeUtils.isSameDay(line.getDate(), new Date());
        boolean isDarkMode = false;
        // Only this exact theme id counts as dark; any other theme uses the Light styles.
        if (ThemeHelper.getCurrentTheme() == R.style.Theme_Organizer) {
            isDarkMode = true;
        }
        int resId;
        if (today) {
            if (holiday) {
                resId = isDarkMode ?
                        R.style.AgendaDayLine_Holiday_Today_Dark :
                        R.style.AgendaDayLine_Holiday_Today_Light;
            } else {
                resId = isDarkMode ?
                        R.style.AgendaDayLine_Work_Today_Dark :
                        R.style.AgendaDayLine_Work_Today_Light;
            }
        } else if (holiday) {
            resId = isDarkMode ?
                    R.style.AgendaDayLine_Holiday_Dark : R.style.AgendaDayLine_Holiday_Light;
        } else {
            resId = isDarkMode ?
                    R.style.AgendaDayLine_Work_Dark : R.style.AgendaDayLine_Work_Light;
        }
        // setTextAppearance can replace the text size along with the colour. The pixel size is
        // saved first and restored after, so a 42px label stays 42px whichever style is applied.
        float textSize = label.getTextSize();
        label.setTextAppearance(label.getContext(), resId);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void initViews(View mainView) {
        super.initViews(mainView);
        mainView.findViewById(R.id.agenda_dayline_add_event).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AgendaDayHolder.this.addEvent();
                    }
                });
        mainView.findViewById(R.id.agenda_dayline_add_task).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AgendaDayHolder.this.addTask();
                    }
                });
        this.label = (TextView) mainView.findViewById(R.id.agenda_dayline_label);
        // The holder is tagged on both the label and its parent, so code that gets either view can
        // reach this holder.
        label.setTag(this);
        ((View) (label.getParent())).setTag(this);
    }

    public void setLabel(TextView label) {
        this.label = label;
    }
}
