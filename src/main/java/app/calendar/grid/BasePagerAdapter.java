package app.calendar.grid;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.Date;

import agenda.DateFormatSettings;
import agenda.EventGrid;

import app.agenda.AgendaList;
import app.ui.AbstractCalendarView;

import ru.elvoro.organizer.DateTimeUtils;

/**
 * The pages of a calendar pager: page {@link #START_POSITION} holds the period of {@link #getStartMillis()},
 * each page before or after it one period ({@link #addPeriods}) earlier or later. A page is a view from
 * {@link #createView} over a grid from {@link #createGrid} filled from the shared agenda list.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    public static final int PAGE_COUNT = 1001;
    public static final int START_POSITION = PAGE_COUNT / 2;

    public final DateFormatSettings settings;
    /** The chosen day (midnight UTC of its date, as the grid cells hold it); today until one is chosen. */
    public final Date selectedDay = DateTimeUtils.getTodayUtcCalendar().getTime();
    public final SparseArray<AbstractCalendarView> views = new SparseArray<>();
    public final long startMillis = getStartMillis();

    public BasePagerAdapter(DateFormatSettings settings) {
        this.settings = settings;
    }

    public abstract EventGrid createGrid(long startMillis);

    public abstract AbstractCalendarView createView(Context context);

    public abstract long getStartMillis();

    public abstract long addPeriods(long period, int periods);

    public Date getSelectedDay() {
        return selectedDay;
    }

    /** The start of the period on a page. */
    public Date getDate(int position) {
        return new Date(addPeriods(startMillis, position - START_POSITION));
    }

    /** The page whose period holds the time. */
    public int getPosition(long millis) {
        int position = START_POSITION;
        while (position > 0 && millis < getDate(position).getTime()) {
            position--;
        }
        while (position < PAGE_COUNT - 1 && millis >= getDate(position + 1).getTime()) {
            position++;
        }
        return position;
    }

    public void setSelectedDay(long day) {
        selectedDay.setTime(day);
        for (int i = 0; i < views.size(); i++) {
            if (views.valueAt(i).hasSelectedDay) {
                views.valueAt(i).setDate(selectedDay);
            }
        }
    }

    /** Fills the shown pages again from the agenda list. */
    public void reload(Context context) {
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).setModel(loadGrid(views.keyAt(i), context));
        }
    }

    private EventGrid loadGrid(int position, Context context) {
        final EventGrid grid = createGrid(getDate(position).getTime());
        grid.reload(AgendaList.getInstance(), context);
        return grid;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final AbstractCalendarView view = createView(container.getContext());
        view.setModel(loadGrid(position, container.getContext()));
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        views.remove(position);
    }
}
