/*
 * Feeds a ViewPager with three reusable month views spread over a fixed count of positions. A
 * position maps to pages[position % 3], so any three neighbouring positions hit all three views,
 * and instantiateItem re-labels a view relative to the current page's month as it comes into
 * range. setMonth and setCurrentDay push a month or a day to the current view and its two
 * neighbours, and getMonth reads the month of the current view. Views are added to the pager only
 * until three are attached and are never removed, so the same objects keep being reused.
 */
package ru.elvoro.organizer.calendarview;

import ru.elvoro.organizer.trial.R;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.elvoro.organizer.TimeProvider;

class MonthPagerAdapter extends PagerAdapter {

    /**
     * Page count reported to the pager; the user can swipe across this many positions while only
     * three views exist.
     */
    public static final int INFINITE = 998;
    /**
     * Holds exactly three views after construction; every index into it is taken modulo its size.
     */
    private List<CalendarMonthView> pages = null;
    /**
     * Set by the constructor and again on each instantiateItem call; setMonth and setCurrentDay do
     * nothing while it is null, and getMonth assumes it is set.
     */
    private ViewPager mPager;
    private CalendarMonthView mCalendarMonthView;

    public MonthPagerAdapter(LayoutInflater inflater, ViewPager viewPager) {
        pages = new ArrayList<CalendarMonthView>();
        mPager = viewPager;
        Calendar previousMonth = TimeProvider.now();
        Calendar currentMonth = TimeProvider.now();
        Calendar nextMonth = TimeProvider.now();

        CalendarMonthView previousPage = getView(inflater);
        CalendarMonthView currentPage = getView(inflater);
        CalendarMonthView nextPage = getView(inflater);

        // Index 0 gets the previous month, 1 the current month and 2 the next month, all relative
        // to now; adding 0 leaves the current month unchanged.
        previousMonth.add(Calendar.MONTH, -1);
        currentMonth.add(Calendar.MONTH, 0);
        nextMonth.add(Calendar.MONTH, 1);

        previousPage.setMonth(previousMonth);
        currentPage.setMonth(currentMonth);
        nextPage.setMonth(nextMonth);

        pages.add(previousPage);
        pages.add(currentPage);
        pages.add(nextPage);
    }

    public void setCurrentDay(Calendar day) {
        if (mPager != null) {
            int currentPosition = mPager.getCurrentItem();
            // Adding the size keeps the index non-negative at position 0: (0 - 1 + 3) % 3 = 2.
            int position = (currentPosition - 1 + pages.size()) % pages.size();
            CalendarMonthView previousPage = pages.get(position);
            CalendarMonthView currentPage = pages.get(currentPosition % pages.size());
            CalendarMonthView nextPage = pages.get((currentPosition + 1) % pages.size());
            previousPage.setCurrentDay(day);
            currentPage.setCurrentDay(day);
            nextPage.setCurrentDay(day);
        }
    }

    public final void setMonth(Calendar val) {
        if (mPager != null) {
            // Three clones are needed because add changes the Calendar in place; the caller's
            // value is left untouched.
            Calendar previousMonth = (Calendar) val.clone();
            Calendar currentMonth = (Calendar) val.clone();
            Calendar nextMonth = (Calendar) val.clone();

            // For current position 5 the pages used are 4 % 3 = 1, 5 % 3 = 2 and 6 % 3 = 0.
            int currentPosition = mPager.getCurrentItem();
            CalendarMonthView previousPage = pages.get((currentPosition - 1 + pages.size()) % pages.size());
            CalendarMonthView currentPage = pages.get(currentPosition % pages.size());
            CalendarMonthView nextPage = pages.get((currentPosition + 1) % pages.size());

            previousMonth.add(Calendar.MONTH, -1);
            currentMonth.add(Calendar.MONTH, 0);
            nextMonth.add(Calendar.MONTH, 1);

            previousPage.setMonth(previousMonth);
            currentPage.setMonth(currentMonth);
            nextPage.setMonth(nextMonth);
        }
    }

    public final Calendar getMonth() {
        int currentPosition = mPager.getCurrentItem();
        int position = currentPosition % pages.size();
        CalendarMonthView calendarMonthView = pages.get(position);
        return calendarMonthView.getMonth();
    }


    /**
     * The same observer is registered on all three views, since any of them can become the current
     * page.
     */
    public final void setPickObserver(DatePickObserver observer) {
        for (CalendarMonthView page : pages) {
            page.registerCalendarDatePickObserver(observer);
        }
    }

    private CalendarMonthView getView(LayoutInflater inflater) {
        // Inflated without a parent; instantiateItem attaches it to the pager.
        return (CalendarMonthView) inflater.inflate(R.layout.calendar_month, null, false);
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public final int getCount() {
        return INFINITE;
    }


    @Override
    public final Object instantiateItem(View container, int position) {
        mPager = (ViewPager) container;
        int currentPosition = mPager.getCurrentItem();
        CalendarMonthView calendarMonthView = pages.get(position % pages.size());
        // When the requested position is the current one, its neighbours are re-labelled from its
        // month, so a swipe in either direction shows the adjacent month.
        if (position == currentPosition) {
            Calendar pagingCalendar = calendarMonthView.getMonth();
            Calendar previousMonth = (Calendar) pagingCalendar.clone();
            Calendar nextMonth = (Calendar) pagingCalendar.clone();
            previousMonth.add(Calendar.MONTH, -1);
            nextMonth.add(Calendar.MONTH, 1);

            CalendarMonthView previousPage = pages.get((position - 1 + pages.size()) % pages.size());
            CalendarMonthView nextPage = pages.get((position + 1) % pages.size());

            nextPage.setMonth(nextMonth);
            previousPage.setMonth(previousMonth);
        }
        // Once all three views are attached, a view brought in at a later position shows the month
        // after the current page's month, and one at an earlier position shows the month before.
        if (mPager.getChildCount() == pages.size()) {
            Calendar pagingCalendar = pages.get(currentPosition % pages.size()).getMonth();
            if (position > currentPosition) {
                Calendar nextMonth = (Calendar) pagingCalendar.clone();
                nextMonth.add(Calendar.MONTH, 1);
                pages.get(position % pages.size()).setMonth(nextMonth);
            } else if (position < currentPosition) {
                Calendar previousMonth = (Calendar) pagingCalendar.clone();
                previousMonth.add(Calendar.MONTH, -1);
                pages.get(position % pages.size()).setMonth(previousMonth);
            }
        }

        // Only the first three calls attach a view; later calls return a view that is already
        // attached.
        if (mPager.getChildCount() < pages.size()) {
            mPager.addView(calendarMonthView, 0);
        }

        return calendarMonthView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so comparing view and key is enough.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable PPState, ClassLoader classLoader) {
    }

    @Override
    public final Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it is given.
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }
}
