package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import agenda.AgendaItemDrawable;
import agenda.AgendaLayoutItem;
import agenda.AgendaModel;
import agenda.CalendarGrid;
import agenda.EntryList;
import agenda.EventGrid;

import app.core.FontSizes;
import app.core.ThemeColors;

import ru.elvoro.organizer.trial.R;

/**
 * The hours of one day page (DayView): a row per hour with its time, and the day's timed events as
 * tiles over the hours they take, side by side where they overlap; on today a line marks the time.
 */
public class DayHoursView extends View {
    private static final int HOUR_HEIGHT = (int) FontSizes.dpToPx(48);

    private final ThemeColors theme = ThemeColors.forCurrentTheme();
    private final Paint labelPaint = new Paint(FontSizes.paint);
    private final Paint nowPaint = new Paint();
    private final AgendaItemDrawable tilePainter;
    private final int labelWidth;
    private EventGrid model;
    private int lanes;

    public DayHoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(theme.thisMonthTextColor);
        labelPaint.setTextSize(FontSizes.paint.getTextSize() * 8 / 10);
        labelWidth = (int) labelPaint.measureText("00:00 PM") + 2 * AgendaItemDrawable.BASE_MARGIN;
        nowPaint.setColor(theme.dayViewNowLineColor);
        nowPaint.setStrokeWidth(FontSizes.DP2);
        tilePainter = new AgendaItemDrawable(context, theme, labelPaint.getTextSize(), getResources().getBoolean(R.bool.isRtl));
    }

    /** Lays the day's timed events out in lanes (the hour grid's cells are the hours). */
    public void setModel(EventGrid model) {
        this.model = model;
        final EntryList events = ((AgendaModel) model).getEventQueue();
        events.prepare(model.getView());
        events.setSorted(false);
        events.setColumns(model.getView().columns);
        lanes = 1;
        for (AgendaLayoutItem item : events) {
            lanes = Math.max(lanes, item.layoutPass + 1);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), HOUR_HEIGHT * 24);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(theme.thisMonthDayColor);
        if (model == null) {
            return;
        }
        final CalendarGrid hours = model.getView();
        for (int hour = 0; hour < hours.cellCount; hour++) {
            final int top = hour * HOUR_HEIGHT;
            canvas.drawLine(0, top, getWidth(), top, theme.dividerPaint);
            canvas.drawText(hours.cells[hour].label, AgendaItemDrawable.BASE_MARGIN, top + labelPaint.getTextSize(), labelPaint);
        }
        final int laneWidth = (getWidth() - labelWidth) / lanes;
        for (AgendaLayoutItem item : ((AgendaModel) model).getEventQueue()) {
            item.left = labelWidth + laneWidth * item.layoutPass;
            item.right = item.left + laneWidth - AgendaItemDrawable.SPACING_SMALL;
            item.top = (int) (item.initialStart * HOUR_HEIGHT);
            item.bottom = Math.max((int) (item.initialEnd * HOUR_HEIGHT), item.top + HOUR_HEIGHT / 2);
            tilePainter.draw(item, canvas, getHeight());
        }
        final long sinceStart = System.currentTimeMillis() - model.getStartDate().getTime();
        if (sinceStart >= 0 && sinceStart < hours.cellCount * hours.stepMillis) {
            final float y = (float) sinceStart / hours.stepMillis * HOUR_HEIGHT;
            canvas.drawLine(labelWidth, y, getWidth(), y, nowPaint);
        }
    }
}
