package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

import agenda.CalendarEvent;

import ru.elvoro.organizer.trial.R;

/**
 * A small clock face whose hands show when an event begins on a given day, in the event's display
 * colour. It is gone for an all-day event and for one that began on an earlier day. createBitmap
 * draws the same face for the widgets' rows. The calendar that turns the begin time into hours and
 * minutes keeps the time zone it was made in: updateTimeView makes it anew after a clock, zone or
 * locale change.
 */
public class BeginTimeView extends View {
    private static Calendar clock = Calendar.getInstance();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long begin = -1;
    private int color;

    public BeginTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static synchronized void updateTimeView(Context context) {
        clock = Calendar.getInstance();
    }

    public void setEvent(CalendarEvent event, long day) {
        begin = beginOnDay(event, day);
        color = event.getColor() | 0xFF000000;
        setVisibility(begin < 0 ? GONE : VISIBLE);
        invalidate();
    }

    /** Null when the event shows no begin time on that day. */
    public static Bitmap createBitmap(Context context, CalendarEvent event, long day) {
        long begin = beginOnDay(event, day);
        if (begin < 0)
            return null;
        int size = context.getResources().getDimensionPixelSize(R.dimen.begin_time_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawClock(new Canvas(bitmap), new Paint(Paint.ANTI_ALIAS_FLAG), size, begin, event.getColor() | 0xFF000000);
        return bitmap;
    }

    /** The begin time when the event begins on the day that starts at day, else -1. */
    private static long beginOnDay(CalendarEvent event, long day) {
        return event.isAllDayAt(day) || event.getBegin() < day ? -1 : event.getBegin();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (begin >= 0)
            drawClock(canvas, paint, Math.min(getWidth(), getHeight()), begin, color);
    }

    private static void drawClock(Canvas canvas, Paint paint, int size, long begin, int color) {
        Calendar time;
        synchronized (BeginTimeView.class) {
            time = (Calendar) clock.clone();
        }
        time.setTimeInMillis(begin);
        float center = size / 2f;
        float stroke = Math.max(1f, size / 12f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawCircle(center, center, center - stroke, paint);
        float minutes = time.get(Calendar.MINUTE);
        drawHand(canvas, paint, center, (time.get(Calendar.HOUR) + minutes / 60f) * 30f, center * 0.45f);
        drawHand(canvas, paint, center, minutes * 6f, center * 0.7f);
    }

    private static void drawHand(Canvas canvas, Paint paint, float center, float degrees, float length) {
        double angle = Math.toRadians(degrees);
        canvas.drawLine(center, center, center + (float) (Math.sin(angle) * length),
                center - (float) (Math.cos(angle) * length), paint);
    }
}
