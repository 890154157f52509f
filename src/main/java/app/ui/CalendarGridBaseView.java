/*
 * Abstract base for a calendar grid view that draws divider lines, day labels with signed offset
 * numbers, a selection frame and event bars onto a Canvas, using the cell rectangles of the
 * inherited model's CalendarGrid. All touch input goes through one GestureDetectorCompat. A long
 * press reuses onTouchMove to hit-test the cell and pop up a balloon offering to add a task or
 * event for that day. Cell lookup treats every cell as having the width and height of cells[0], so
 * cellAt, columnAt and rowAt all measure from that first cell. Here onTouchDown and onTouchUp
 * return false, so taps and double taps do nothing unless overridden.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.math.DoubleMath;

import java.util.AbstractCollection;
import java.util.Locale;

import agenda.AgendaLayoutItem;
import agenda.AgendaPainter;
import agenda.CalendarDay;
import agenda.CalendarGrid;
import agenda.EventCell;
import agenda.EventGrid;
import agenda.PastEventRenderer;
import agenda.TaskLayoutItem;

import app.core.FontSizes;
import app.core.ThemeColors;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.TaskEditActivity;
import ru.elvoro.organizer.view.TutorialHints;

public abstract class CalendarGridBaseView extends AbstractCalendarView {
    public static final String ACTION_OPEN_DAY = "ru.elvoro.organizer.view.CalendarGridView.OPEN_DAY_ACTION";
    public static final String ACTION_OPEN_DAY_EXTRA = "ru.elvoro.organizer.view.CalendarGridView.OPEN_DAY_ACTION";
    /**
     * Source paint for the two derived text paints; the shared FontSizes.paint is used when the
     * constructor receives null.
     */
    @NonNull
    public final Paint basePaint;
    /**
     * Start of today from the UTC calendar helper, read once at construction; being final, it does
     * not advance if the view outlives the day.
     */
    public final long startTimeMillis;
    /**
     * 115% of the base size; used for cell labels in drawLeftLabel and drawRightLabel.
     */
    public final Paint secondaryTextPaint;
    /**
     * 90% of the base size; used for the signed offset numbers.
     */
    public final Paint primaryTextPaint;
    @Nullable
    public CalendarDay selectedCell = null;
    @NonNull
    public final ThemeColors theme;
    /**
     * When false, a long press neither shows the add balloon nor calls onDaySelected.
     */
    public boolean balloonEnabled = true;
    /**
     * Compared against 75 in drawGridLines: at 75 or below the outer top, left, bottom and right
     * border lines are drawn too.
     */
    public int alpha;
    @NonNull
    public final Rect textBounds = new Rect();
    public final Rect tempBounds = new Rect();

    @NonNull
    public final GestureDetectorCompat gestureDetector;

    public CalendarGridBaseView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle,
                                @NonNull final ThemeColors theme,
                                @Nullable final Paint textPaint,
                                final int alpha) {
        super(context, attrs, defStyle);
        basePaint = (textPaint == null) ? FontSizes.paint : textPaint;
        this.alpha = alpha;
        this.theme = theme;
        startTimeMillis = DateTimeUtils.getTodayUtcCalendar().getTimeInMillis();

        // The two listener fields are instance initializers, so they are already assigned when the
        // constructor body runs here.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        secondaryTextPaint = new Paint(basePaint);
        // Example: a 20 px base gives a 23 px secondary paint and an 18 px primary paint.
        secondaryTextPaint.setTextSize(basePaint.getTextSize() * 115 / 100);
        primaryTextPaint = new Paint(basePaint);
        primaryTextPaint.setTextSize((basePaint.getTextSize() * 9 / 10));
    }


    @Override
    public boolean onTouchDown(final MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchMove(final MotionEvent e) {
        // Called from onLongPress; a point outside the grid gives a null cell, and then no balloon
        // is built.
        final CalendarDay cell = cellAt((int) e.getX(), (int) e.getY());

        if (cell != null && balloonEnabled) {
            TutorialHints.markLongTapHintShown();

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.add_item_balloon, null);
            final ThemeColors currentTheme = ThemeColors.forCurrentTheme();

            int background = currentTheme.balloonBackground;

            // 0 centers the balloon over the cell; 1 for the first column and -1 for the last
            // shift it sideways, paired with the matching side background, so it does not run past
            // the grid edge.
            int balloonOrientation = 0;

            final int col = columnAt((int) e.getX());
            if (col < 0) {
                return;
            }
            if (col == 0) {
                background = currentTheme.balloonLeftBackground;
                balloonOrientation = 1;
            } else if (col == model.getView().columns - 1) {
                background = currentTheme.balloonRightBackground;
                balloonOrientation = -1;
            }

            layout.setBackgroundResource(background);

            final ImageView icTask = (ImageView) layout.findViewById(R.id.add_task);
            final ImageView icEvent = (ImageView) layout.findViewById(R.id.add_event);
            icTask.setImageResource(currentTheme.addTaskIcon);
            icEvent.setImageResource(currentTheme.addEventIcon);

            // Passing 0 for both specs means UNSPECIFIED, so the layout reports its natural size,
            // which then sizes the popup.
            layout.measure(0, 0);
            final PopupWindow popup = new PopupWindow(getContext());
            popup.setContentView(layout);
            popup.setHeight(layout.getMeasuredHeight());
            popup.setWidth(layout.getMeasuredWidth());
            popup.setOutsideTouchable(true);
            // A background drawable is what lets an outside-touchable PopupWindow close on touches
            // outside it.
            popup.setBackgroundDrawable(new BitmapDrawable());

            final int[] location = new int[2];
            getLocationOnScreen(location);

            // A 21 dp shift converted to pixels and signed by the orientation; at density 2.0 it
            // is 42 px.
            final int pixelOffsetX = (int) (balloonOrientation * 21 * getResources().getDisplayMetrics().density);
            // The popup is centered on the cell, moved into screen coordinates by the view's
            // on-screen origin, and has its bottom on the cell's top edge. Example: cell 100 to
            // 200, popup 80 wide, view at screen x 0, first column at density 2: 150 − 40 + 0 + 42
            // = 152.
            popup.showAtLocation(this, Gravity.NO_GRAVITY,
                    (cell.left + cell.right) / 2
                            - popup.getWidth() / 2
                            + location[0] + pixelOffsetX,
                    cell.top - popup.getHeight() + location[1]);

            icTask.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The cell date is shifted by the time-zone offset before the editor gets it;
                    // the task editor takes it as millis and the event editor as the shifted value
                    // itself.
                    final Intent intent = TaskEditActivity.newIntent(getContext(), DateTimeUtils.addTimeZoneOffset(cell.date).getTime(), null);
                    getContext().startActivity(intent);
                    popup.dismiss();
                }
            });

            icEvent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final Intent intent = EventEditActivity.newIntent(getContext(), null, DateTimeUtils.addTimeZoneOffset(cell.date), null);
                    getContext().startActivity(intent);
                    popup.dismiss();
                }
            });

            // The day is reported as selected as soon as the balloon shows, whether or not an icon
            // is tapped later.
            onDaySelected(cell);
            return;
        }
    }


    @Override
    public boolean onTouchUp(final MotionEvent e) {
        return false;
    }


    /**
     * Draws a horizontal line along each row's top and a vertical line along each column's left
     * edge. Above 75 it skips the first row and column, leaving out the outer top and left edges.
     * At 75 or below it starts from index 0 and adds a bottom and a right border 2 px inside the
     * last row and column. The grid needs at least one row and column, with cells stored row by
     * row.
     */
    public void drawGridLines(@NonNull final Canvas canvas) {
        final CalendarGrid grid = model.getView();
        final int weekCount = grid.rows;
        final int columnCount = grid.columns;

        for (int wi = (alpha <= 75) ? 0 : 1; wi < weekCount; wi++) {
            final int pos = columnCount * wi;
            final CalendarDay cell1 = grid.cells[pos];
            final CalendarDay cell2 = grid.cells[pos + columnCount - 1];
            float x = cell1.left;
            canvas.drawLine(x, cell1.top, cell2.right, cell1.top, theme.dividerPaint);
            if (alpha <= 75 && wi == weekCount - 1) {
                x = cell1.left;
                canvas.drawLine(x, cell1.bottom - 2, cell2.right, cell1.bottom - 2, theme.dividerPaint);
            }
        }
        for (int di = (alpha <= 75) ? 0 : 1; di < columnCount; di++) {
            final CalendarDay cell1 = grid.cells[di];
            // The same column's cell in the last row, so the vertical line runs from the grid's
            // top to its bottom.
            final CalendarDay cell2 = grid.cells[(weekCount - 1) * columnCount + di];
            canvas.drawLine(cell1.left, cell1.top, cell2.left, cell2.bottom, theme.dividerPaint);
            if (alpha <= 75 && di == columnCount - 1) {
                canvas.drawLine(cell1.right - 2, cell1.top, cell2.right - 2, cell2.bottom, theme.dividerPaint);
            }
        }
    }

    /**
     * Static, so it needs only the EventGrid: each item becomes a bar from its start cell to its
     * end cell, stacked in slots by layoutPass within the start cell.
     */
    public static void drawEvents(@NonNull final Canvas canvas, @NonNull final EventGrid eventGrid, final int weekCount, final int weekMargin, @NonNull final AgendaPainter past, @NonNull final AgendaPainter task, @NonNull final AgendaPainter event) {
        // Guards the division by weekCount below.
        if (weekCount == 0) {
            return;
        }
        final CalendarGrid grid = eventGrid.getView();
        final AbstractCollection<AgendaLayoutItem> items = eventGrid.getEntries();
        // Slot height: the first cell's inclusive height minus weekMargin plus SPACING_SMALL,
        // split into weekCount slots. Example: top 0, bottom 99, margin 20, spacing 4, weekCount 4
        // gives (99 + 1 − 20 + 4) / 4 = 21.
        final int weekHeight = (grid.cells[0].bottom - grid.cells[0].top + 1 - weekMargin + AgendaPainter.SPACING_SMALL)
                / weekCount;

        for (final AgendaLayoutItem layoutItem : items) {
            // Items with clippedStart -1 are skipped before any bounds are set or flag is raised.
            if (layoutItem.clippedStart == -1) {
                continue;
            }

            double initialStart = layoutItem.initialStart;
            double initialEnd = layoutItem.initialEnd;

            // an end exactly on a day boundary is moved back slightly so it stays in the previous day
            if (DoubleMath.fuzzyCompare(AgendaLayoutItem.fraction(initialEnd), 0, Double.valueOf("1.15740740740740740740740740740741E-10")) == 0
                    && (initialEnd - Double.valueOf("1.157407407407407407407407407407407407407407407407407407407407407407407407407407407E-8") > initialStart)) {
                initialEnd -= Double.valueOf("1.157407407407407407407407407407407407407407407407407407407407407407407407407407407E-8");
            }

            // The rounded-down start and end pick cell indices, each clamped into the cells array,
            // so an item reaching before or past the grid starts at the first cell or ends at the
            // last.
            int s = (int) AgendaLayoutItem.roundDown(initialStart);
            if (s < 0) {
                s = 0;
            }
            if (s >= grid.cells.length) {
                s = grid.cells.length - 1;
            }

            int f = (int) AgendaLayoutItem.roundDown(initialEnd);
            if (f < 0) {
                f = 0;
            }
            if (f >= grid.cells.length) {
                f = grid.cells.length - 1;
            }

            final CalendarDay c1 = grid.cells[s];
            final CalendarDay c2 = grid.cells[f];

            layoutItem.left = c1.left;
            // Each layoutPass sits one slot lower; with cell top 0, margin 20, slot 21 and pass 2,
            // top is 62 and bottom is 82.
            layoutItem.top = c1.top + weekMargin + (weekHeight * layoutItem.layoutPass);
            layoutItem.right = c2.right;
            layoutItem.bottom = layoutItem.top + weekHeight - 1;

            // Only bars whose top still lies inside the start cell are flagged and drawn, with
            // that cell's bottom as the lower limit; deeper slots are skipped.
            if (layoutItem.top < c1.bottom) {
                layoutItem.flagged = true;

                // Checked in this order, so a type matching more than one test goes to the first
                // painter; an item of none of these types is flagged but not drawn.
                if (layoutItem instanceof PastEventRenderer) {
                    past.draw(layoutItem, canvas, c1.bottom);
                } else if (layoutItem instanceof TaskLayoutItem) {
                    task.draw(layoutItem, canvas, c1.bottom);
                } else if (layoutItem instanceof EventCell) {
                    event.draw(layoutItem, canvas, c1.bottom);
                }
            }
        }
    }

    /**
     * Draws the offset number at the cell's top right when weekIdx is positive, then the cell
     * label at the left, clipped to a strip itemHeight tall that ends SPACING_SMALL before the
     * number, or before the cell's right edge if there is no number.
     */
    public void drawLeftLabel(final int weekIdx, @NonNull final Canvas canvas, @NonNull final CalendarDay cell, final int itemHeight) {
        final String weekNumber = formatOffset(weekIdx);
        int maxX = (cell.right - AgendaPainter.SPACING_SMALL);
        if (weekIdx > 0) {
            primaryTextPaint.getTextBounds(weekNumber, 0, weekNumber.length(), textBounds);
            // Shifts the measured, baseline-relative box so its right edge sits BASE_MARGIN plus
            // one pixel inside the cell and its bottom, later used as the baseline, lies one text
            // height below the top margin.
            textBounds.offset(cell.right - AgendaPainter.BASE_MARGIN - textBounds.right + textBounds.left - 1,
                    cell.top + AgendaPainter.BASE_MARGIN + textBounds.bottom - textBounds.top + 1);
            maxX = textBounds.left - AgendaPainter.SPACING_SMALL;
            canvas.drawText(weekNumber, textBounds.left, textBounds.bottom, primaryTextPaint);
        }

        // save and restore keep the clip from reaching later drawing on the same canvas.
        canvas.save();
        canvas.clipRect(cell.left, cell.top, maxX, cell.top + itemHeight);

        // The label baseline sits two BASE_MARGINs above the bottom of the itemHeight strip.
        canvas.drawText(cell.label, cell.left + AgendaPainter.BASE_MARGIN, cell.top + itemHeight - AgendaPainter.BASE_MARGIN * 2, secondaryTextPaint);

        canvas.restore();
    }

    /**
     * Mirror of drawLeftLabel: the number is drawn at the left, clipped to its own box, and the
     * label is right-aligned and clipped to start SPACING_SMALL after the number.
     */
    public void drawRightLabel(final int weekIdx, @NonNull final Canvas canvas, @NonNull final CalendarDay cell, final int itemHeight) {
        final String weekNumber = formatOffset(weekIdx);
        int minX = (cell.left + AgendaPainter.SPACING_SMALL);
        if (weekIdx > 0) {
            primaryTextPaint.getTextBounds(weekNumber, 0, weekNumber.length(), textBounds);
            textBounds.offset(cell.left + AgendaPainter.BASE_MARGIN,
                    cell.top + AgendaPainter.BASE_MARGIN + textBounds.bottom - textBounds.top + 1);
            canvas.save();
            canvas.clipRect(cell.left
                    + AgendaPainter.BASE_MARGIN, cell.top, textBounds.right, cell.top + itemHeight);
            minX = textBounds.right + AgendaPainter.SPACING_SMALL;
            canvas.drawText(weekNumber, textBounds.left, textBounds.bottom, primaryTextPaint);
            canvas.restore();
        }
        canvas.save();
        // The label width is needed to right-align it BASE_MARGIN in from the cell's right edge.
        secondaryTextPaint.getTextBounds(cell.label, 0, cell.label.length(), tempBounds);
        canvas.clipRect(minX, cell.top, cell.right, cell.top + itemHeight);
        canvas.drawText(cell.label, cell.right - AgendaPainter.BASE_MARGIN - tempBounds.width(), cell.top + itemHeight - AgendaPainter.BASE_MARGIN * 2, secondaryTextPaint);
        canvas.restore();
    }

    @NonNull
    public final String formatOffset(final int wi) {
        return (wi > 0) ? String.format(Locale.getDefault(), "%+d", wi) : "";
    }

    /**
     * Draws rectBorderSize nested 1 px outlines, each one pixel inside the last, to build a
     * thicker frame in the theme's today color; the top starts one pixel below the cell top.
     */
    public void drawSelection(@NonNull final Canvas canvas) {
        if (selectedCell == null) {
            return;
        }
        final Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(theme.todayTextColor);
        final int rectBorderSize = Math.round(FontSizes.dpToPx(1.5f));
        int l = selectedCell.left;
        int t = selectedCell.top + 1;
        int r = selectedCell.right;
        int b = selectedCell.bottom;
        for (int i = 0; i < rectBorderSize; i++) {
            canvas.drawRect(l, t, r, b, p);
            l++;
            t++;
            r--;
            b--;
        }
    }


    @Nullable
    public CalendarDay cellAt(final int x, final int y) {
        int col = columnAt(x);
        int row = rowAt(y);

        if (col >= 0 && col < model.getView().columns && row >= 0) {
            int pos = row * model.getView().columns + col;
            CalendarDay[] cells = model.getView().cells;
            if (pos < cells.length) {
                return cells[pos];
            }
        }
        return null;
    }

    /**
     * Uses the first cell's width for every column; returns -1 when that width is zero or
     * negative. Integer division truncates toward zero, so an x less than one width left of the
     * grid still yields 0.
     */
    public final int columnAt(final int x) {
        CalendarDay cell0 = model.getView().cells[0];
        int width = cell0.right - cell0.left;
        if (width <= 0) {
            return -1;
        } else {
            return (x - cell0.left) / width;
        }
    }

    /**
     * Same scheme as columnAt with the first cell's height, including -1 for a non-positive height
     * and 0 for a point just above the grid.
     */
    public final int rowAt(final int y) {
        CalendarDay cell0 = model.getView().cells[0];
        int height = cell0.bottom - cell0.top;
        if (height <= 0) {
            return -1;
        } else {
            return (y - cell0.top) / height;
        }
    }

    /**
     * The date in millis goes out as a local broadcast, delivered only inside this app's process.
     */
    public void openDay(final long date) {
        final Intent intent = new Intent(ACTION_OPEN_DAY);
        intent.putExtra(ACTION_OPEN_DAY_EXTRA, date);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * onDown returns true so the detector keeps tracking the gesture; without it, the long press
     * and tap callbacks would not follow.
     */
    public final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            CalendarGridBaseView.this.onTouchMove(e);
        }
    };

    /**
     * Confirmed single taps go to onTouchUp and double taps to onTouchDown; the extra events
     * inside a double tap are not consumed.
     */
    public final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return CalendarGridBaseView.this.onTouchUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return onTouchDown(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    /**
     * Returns true whatever the detector reports, so this view keeps receiving the whole event
     * stream.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
