/*
 * Base view for calendar grids built from the cells and items of its inherited dayModel. The
 * model's CellTable stores cells row-major, at index row*columnCount+column. The class offers
 * drawing helpers for subclasses: grid lines, item bars, a selection frame, and day titles with
 * "+n" badges. All touches go to a gesture detector. A long press shows a balloon with add-task
 * and add-event buttons above the touched cell, while single and double taps go to hooks that
 * subclasses can override. Hit testing assumes every cell shares the width and height of the first
 * cell.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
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

import java.util.TreeSet;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ru.elvoro.organizer.Clock;
import ru.elvoro.organizer.model.CalendarItem;
import ru.elvoro.organizer.model.CellTable;
import ru.elvoro.organizer.model.DayCell;
import ru.elvoro.organizer.model.DayModel;
import ru.elvoro.organizer.model.EventItem;
import ru.elvoro.organizer.model.Margins;
import ru.elvoro.organizer.model.ReminderItem;
import ru.elvoro.organizer.model.TaskItem;
import ru.elvoro.organizer.z0.AppSettings;
import ru.elvoro.organizer.z0.Dimensions;

public abstract class CalendarGridView extends OrganizerView{

	/**
	 * Controls how drawGrid draws lines. Above 75 only the interior lines are drawn; at 75 or
	 * below the outer edges are drawn as well.
	 */
	protected int scale;
	protected final AppSettings theme;
	/**
	 * Captured once when the view is constructed and not refreshed afterwards.
	 */
	protected final long todayMillis;
    /**
     * drawSelection draws a frame only while this is non-null.
     */
    protected DayCell selectedCell = null;

	protected final Paint basePaint;
	protected final Paint titlePaint;
	protected final Paint smallPaint;

	private final GestureDetectorCompat gestureDetector;
	protected boolean longPressEnabled = true;

	protected CalendarGridView(Context context, AttributeSet attrs, int defStyle, AppSettings theme, final Paint base,
							   final int scale) {
		super(context, attrs, defStyle);
		// Configure text pain dimensions
		basePaint = base == null ? Dimensions.defaultPaint :
			base;

		this.scale = scale;
		this.theme = theme;
		todayMillis = Clock.now().getTimeInMillis();

		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		gestureDetector.a(doubleTapListener);

		// The title paint is 115% of the base text size and the small paint 90%. For example, a 20
		// px base gives a 23 px title and an 18 px badge.
		titlePaint = new Paint(basePaint);
		titlePaint.setTextSize(basePaint.getTextSize() * 115 / 100);
		smallPaint = new Paint(basePaint);
		smallPaint.setTextSize(basePaint.getTextSize() * 9 / 10);
	}

    /**
     * Returns -1 when cells have no height. Otherwise the row is found by integer division from
     * the first cell's top; for example, top 10, height 50 and y 130 give row 2.
     */
    private int rowAt(final int y) {
        final DayCell firstCell = dayModel.getCellTable().cells[0];
        final int cellHeight = firstCell.bottom - firstCell.top;
        if(cellHeight <= 0){
            return -1;
        }
        final int row = (y - firstCell.top) / cellHeight;
        return row;
    }

	/**
	 * With scale ≤ 75 every line is drawn, plus an extra bottom and right edge 2 px inside the
	 * last row and column. For a 6x7 table that is 7 horizontal and 8 vertical lines. With scale >
	 * 75 the loops start at 1 and draw only the 5 interior horizontal and 6 interior vertical
	 * lines.
	 */
	protected void drawGrid(final Canvas canvas){
		final CellTable table = dayModel.getCellTable();
		final int rowCount = table.rowCount;
		final int columnCount = table.columnCount;

		//draw horizontal lines
		for (int iRow = scale <= 75 ? 0 : 1; iRow < rowCount; iRow++) {
			final DayCell startCell = table.cells[iRow * columnCount];
			final DayCell endCell = table.cells[iRow * columnCount + columnCount - 1];

			canvas.drawLine(startCell.left, startCell.top, endCell.right, startCell.top, theme.gridLinePaint);
			if(scale > 75){
				continue;
			}

			if(iRow == rowCount - 1){
				canvas.drawLine(startCell.left, startCell.bottom - 2, endCell.right, startCell.bottom - 2, theme.gridLinePaint);
			}
		}

		//draw vertical lines
		for (int iColumn = scale > 75 ? 1 : 0; iColumn < columnCount; iColumn++) {
			final DayCell startCell = table.cells[iColumn];
			final DayCell endCell = table.cells[(rowCount - 1) * columnCount + iColumn];

			canvas.drawLine(startCell.left, startCell.top, endCell.left, endCell.bottom, theme.gridLinePaint);
			if(scale > 75){
				continue;
			}

			if(iColumn == columnCount - 1){
				canvas.drawLine(startCell.right - 2, startCell.top, endCell.right - 2, endCell.bottom, theme.gridLinePaint);
			}
		}
	}

	/**
	 * Does nothing unless a cell is under the touch and longPressEnabled is set.
	 */
	protected void showAddBalloon(final MotionEvent e) {
		final DayCell cell = cellAt((int) e.getX(), (int) e.getY());
		if (cell != null && longPressEnabled) {
			Feedback.longPress();

			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.add_item_balloon, null);
			final AppSettings settings = AppSettings.current();
			int balloonResId = settings.balloonCenter;
			final int x = (int)e.getX();
			final int column = columnAt(x);
			if(column < 0){
				return;
			}

			int xDeltaPos = 0, xDeltaPx = 0;
			// The edge columns use the left or right balloon background and are shifted 21 dp
			// toward the inside. At density 2.0 that is a 42 px shift.
			if(column == 0){
				balloonResId = settings.balloonLeft;
				xDeltaPos = 1;
			} else if(column == dayModel.getCellTable().columnCount - 1){
				balloonResId = settings.balloonRight;
				xDeltaPos = -1;
			}
			layout.setBackgroundResource(balloonResId);
			final ImageView btnAddTask = (ImageView) layout.findViewById(R.id.add_task);
			final ImageView btnAddEvent = (ImageView) layout.findViewById(R.id.add_event);
			btnAddTask.setImageResource(settings.addTaskIcon);
			btnAddEvent.setImageResource(settings.addEventIcon);
			layout.measure(0, 0);

			final PopupWindow popup = new PopupWindow(getContext());
			popup.setContentView(layout);
			popup.setHeight(layout.getMeasuredHeight());
			popup.setWidth(layout.getMeasuredWidth());
			popup.setOutsideTouchable(true);
			// PopupWindow needs a background drawable before setOutsideTouchable will dismiss it
			// on outside touches, so an empty one is set.
			popup.setBackgroundDrawable(new BitmapDrawable());

			final int[] xy = new int[2];
			getLocationOnScreen(xy);

			// shift the balloon towards the inside of the grid for the edge columns
			xDeltaPx = (int) (xDeltaPos * 21 * getResources().getDisplayMetrics().density);
			// The balloon is centred over the cell with its bottom at the cell's top. Adding the
			// view's on-screen origin turns the cell's view coordinates into screen coordinates.
			popup.showAtLocation(CalendarGridView.this, Gravity.NO_GRAVITY,
					(cell.left + cell.right) / 2 - popup.getWidth() / 2 + xy[0] + xDeltaPx,
					cell.top - popup.getHeight() + xy[1]);
			btnAddTask.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = TaskEditActivity.createIntent(getContext(), Clock.toDate(cell.date)
							.getTime(), null);
					getContext().startActivity(intent);
					popup.dismiss();
				}
			});
			btnAddEvent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = EventEditActivity.createIntent(getContext(), null, Clock.toDate(cell.date), null);
					getContext().startActivity(intent);
					popup.dismiss();
				}
			});
			// The cell is also reported as clicked, after the balloon is shown.
			onDayClicked(cell);
		}
	}
	/**
	 * Returns null for points left of the first column, right of the last column, above the first
	 * row, or past the last cell in a partly filled last row.
	 */
	protected DayCell cellAt(final int x, final int y) {
		final int column = columnAt(x);
		final int row = rowAt(y);
		if (column < 0 || column >= dayModel.getCellTable().columnCount || row < 0) {
			return null;
		}
		final int index = row * dayModel.getCellTable().columnCount + column;
		final DayCell[] cells = dayModel.getCellTable().cells;
		if (index >= cells.length) {
			return null;
		}
		return cells[index];
	}

	private int columnAt(final int x) {
		final DayCell firstCell = dayModel.getCellTable().cells[0];
		final int cellWidth = firstCell.right - firstCell.left;
		if(cellWidth <= 0){
			return - 1;
		}
		final int column = (x - firstCell.left)  / cellWidth;
		return column;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		gestureDetector.a(event);
		return true;
	}

	/**
	 * Each placed item becomes a bar. It spans from its start cell's left edge to its end cell's
	 * right edge and sits in slot item.row of maxRow equal slots below the first subRow pixels of
	 * the cell. Items with position -1.0 are skipped. Items whose slot starts at or below the
	 * start cell's bottom are not drawn, and their visible flag is left as it was. maxRow 0 draws
	 * nothing, which also avoids dividing by zero.
	 */
	protected static void drawEvents(final Canvas canvas, final DayModel dayModel, final int maxRow, final int subRow, final Margins taskMargins, final Margins eventMargins, Margins reminderMargins) {
		if (maxRow == 0) {
			return;
		}
		final CellTable cellTable = dayModel.getCellTable();
		final TreeSet<CalendarItem> items = dayModel.getItems();

		final int maxTextRow = maxRow;
		final DayCell ci = cellTable.cells[0];

		// Example: a cell spanning top 0 to bottom 99 with subRow 20 gives 80 + Margins.padding.
		// With maxRow 4 and padding 4 the total is 84 and each slot is 21 px.
		final int cellHeight = (ci.bottom - ci.top + 1 - subRow + Margins.padding);
		final int cellSubHeight = cellHeight / maxTextRow;

		for (final CalendarItem item : items) {
			if (item.position == -1.0) {
				continue;
			}
			double fractionStart = item.startFraction;
			double fractionEnd = item.endFraction;
			// an end lying exactly on a day boundary is pulled back by one millisecond
			if (CalendarItem.compare(CalendarItem.fractionalPart(fractionEnd), 0) == 0) {
				final double d = fractionEnd - 1.1574074074074074e-08;
				if (d > fractionStart) {
					fractionEnd = d;
				}
			}

			// Both indices are clamped to the table, so an item starting before the first cell or
			// ending after the last is drawn up to the grid's edge.
			int startIndexBase = (int)CalendarItem.cellIndex(fractionStart);
			startIndexBase = startIndexBase < 0 ? 0 : startIndexBase;
			startIndexBase = startIndexBase >= cellTable.cells.length ? cellTable.cells.length - 1 : startIndexBase;
			int endIndexBase = (int)CalendarItem.cellIndex(fractionEnd);
			endIndexBase = endIndexBase < 0 ? 0 : endIndexBase;
			endIndexBase = endIndexBase >= cellTable.cells.length ? cellTable.cells.length - 1 : endIndexBase;
			final DayCell startCell = cellTable.cells[startIndexBase];
			final DayCell endCell = cellTable.cells[endIndexBase];

			item.left = startCell.left;
			item.top = startCell.top + subRow + item.row * cellSubHeight;
			item.right = endCell.right;
			item.bottom = item.top + cellSubHeight - 1;

			if (item.top < startCell.bottom) {
				item.visible = true;
				if (item instanceof TaskItem) {
					taskMargins.draw(item, canvas, startCell.bottom);
				} else if (item instanceof EventItem) {
					eventMargins.draw(item, canvas, startCell.bottom);
				} else if (item instanceof ReminderItem) {
					reminderMargins.draw(item, canvas, startCell.bottom);
				}
			}
		}
	}

	/**
	 * Draws 1 px rectangles, each inset one pixel further than the last, until they reach 1.5 dp.
	 * At density 2.0 that rounds to 3 rectangles.
	 */
	protected void drawSelection(final Canvas canvas) {
		if(this.selectedCell == null){
			return;
		}

		final Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(theme.selectionColor);

		final int selectionThickness = Math.round(Dimensions.dipToPx(1.5f));

		int left = this.selectedCell.left;
		int top = this.selectedCell.top + 1;
		int right = this.selectedCell.right;
		int bottom = this.selectedCell.bottom;

		for (int i = 0; i < selectionThickness; i++, left++, top++, right--, bottom--) {
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

    /**
     * Gives "+3" for 3 and an empty string for zero or negative offsets.
     */
    private String formatOffset(final int offset3) {
        return offset3 > 0 ? String.format("%+d", offset3) : "";
    }

    /**
     * Uses the same string as the action and the extra key, and delivers it through
     * LocalBroadcastManager, so only receivers registered in this process see it.
     */
    protected void openDay(final long time) {
        final Intent intent = new Intent("ru.elvoro.organizer.view.CalendarGridView.OPEN_DAY_ACTION");
        intent.putExtra("ru.elvoro.organizer.view.CalendarGridView.OPEN_DAY_ACTION", time);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * A scratch rectangle reused by every call instead of being allocated per draw.
     */
    private final Rect labelBounds = new Rect();
    @SuppressWarnings("SameParameterValue")
    protected void drawCountThenLabel(final int offsetDay, final Canvas canvas, final DayCell dayCell, final int topReserve) {
        final String offsetString = formatOffset(offsetDay);
        int labelX = dayCell.left + Margins.padding;
        if (offsetDay > 0) {
            smallPaint.getTextBounds(offsetString, 0, offsetString.length(), badgeBounds);
            badgeBounds.offset(dayCell.left + Margins.inset, dayCell.top + Margins.inset + badgeBounds.bottom - badgeBounds.top + 1);
            canvas.save();
            canvas.clipRect(dayCell.left + Margins.inset, dayCell.top, badgeBounds.right, dayCell.top + topReserve);
            canvas.drawText(offsetString, badgeBounds.left, badgeBounds.bottom, smallPaint);
            canvas.restore();
            labelX = badgeBounds.right + Margins.padding;
        }


        canvas.save();
        titlePaint.getTextBounds(dayCell.title, 0, dayCell.title.length(), labelBounds);
        canvas.clipRect(labelX, dayCell.top, dayCell.right, dayCell.top + topReserve);
        canvas.drawText(dayCell.title, dayCell.right - Margins.inset - labelBounds.width(), dayCell.top + topReserve - Margins.inset * 2, titlePaint);
        canvas.restore();
    }


    private final Rect badgeBounds = new Rect();
    /**
     * Mirror of drawCountThenLabel: the badge goes at the top-right and the title left-aligned.
     * The title's clip ends Margins.padding before the badge, so a long title is cut on its right
     * side.
     */
    protected void drawLabelThenCount(final int offsetDay, final Canvas canvas, final DayCell dayCell, final int topReserve) {
        String offsetString = formatOffset(offsetDay);

        int labelRight = dayCell.right - Margins.padding;
        if (offsetDay > 0) {
            smallPaint.getTextBounds(offsetString, 0, offsetString.length(), badgeBounds);
            badgeBounds.offset(dayCell.right - Margins.inset - badgeBounds.right + badgeBounds.left - 1,
                    dayCell.top + Margins.inset + badgeBounds.bottom - badgeBounds.top + 1);
            canvas.drawText(offsetString, badgeBounds.left, badgeBounds.bottom, smallPaint);
            labelRight = badgeBounds.left - Margins.padding;
        }


        canvas.save();
        canvas.clipRect(dayCell.left, dayCell.top, labelRight, dayCell.top + topReserve);
        canvas.drawText(dayCell.title, dayCell.left + Margins.inset, dayCell.top + topReserve - Margins.inset * 2, titlePaint);
        canvas.restore();
    }

    /**
     * Long presses open the add balloon. Returning true from onDown is what lets the detector go
     * on to report long presses and taps.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
	    @Override
		public void onLongPress(final MotionEvent e) {
            showAddBalloon(e);
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            // consume the down event so that the rest of the gesture is delivered
            return true;
        }

	    @Override
		public boolean onSingleTapUp(final MotionEvent e) {
			// Single taps are reported through onSingleTapConfirmed in the double-tap listener
			// instead. GestureDetector calls that only after ruling out a second tap.
			return false;
		}
    };

	/**
	 * Default hook: does nothing and returns false. Subclasses override it to react to a confirmed
	 * single tap.
	 */
	protected boolean handleSingleTapConfirmed(final MotionEvent e){
		return false;
	}

	/**
	 * Default hook: does nothing and returns false. Subclasses override it to react to a double
	 * tap.
	 */
	protected boolean handleDoubleTap(final MotionEvent e){
		return false;
	}

	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			return handleDoubleTap(e);
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return handleSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
            return false;
		}
	};
}
