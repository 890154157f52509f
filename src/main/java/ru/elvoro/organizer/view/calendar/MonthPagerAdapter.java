/*
 * Presents an effectively endless month pager with 998 page positions backed by only three
 * MonthView instances, picked by position % 3. The constructor loads the previous, current and
 * next month and registers three local broadcast receivers; close must be called to unregister
 * them. When all three views are attached, instantiateItem relabels the view for a newly exposed
 * position to one month after or before the current page's month. A cell click records the cell
 * and sends a broadcast with its date. The moving-to-day and moved-to-day broadcasts bracket a
 * jump to a day, and data-change refreshes are skipped during that jump or while a page is being
 * instantiated.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.elvoro.organizer.AppLog;
import ru.elvoro.organizer.DateUtils;

public class MonthPagerAdapter extends PagerAdapter implements Closeable
{
	/**
	 * The page count; the pager is started at 499, midway, so both directions have plenty of
	 * pages.
	 */
	public final static int INFINITE = 998;
	private ViewPager mPager;
	/**
	 * Always three views; the view for pager position p is the one at p % 3.
	 */
	private List<MonthView> mMonthPages = null;
	/**
	 * The last clicked cell, or null before any click. A data-change refresh reselects its date.
	 */
	private DayCell clickedCell = null;
	/**
	 * True only inside instantiateItem; the data-change receiver skips refreshes while it is set.
	 */
	private boolean mIsSlidingRunning = false;
	private final Context mContext;
    public DayCell getSelectedCell()
    {
        return clickedCell;
    }

    public Calendar getChoosenDay()
    {
        return clickedCell == null ? null : clickedCell.date;
    }

    private final MonthView.OnCellClickListener mOnCellClickListener = new MonthView.OnCellClickListener()
    {
        @Override
        public void onCellClick(DayCell view)
        {
            // Records the cell, then sends a regular Context broadcast, not a local one, carrying
            // the cell date in milliseconds.
            clickedCell = view;
            Intent intent = new Intent();
            intent.setAction("ru.elvoro.organizer.view.CalendarFragment.SetOnDay");
            Bundle b = new Bundle();
            b.putLong("ru.elvoro.organizer.view.CalendarFragment.SetOnDay.DATE", view.date.getTime().getTime());
            intent.putExtras(b);
            mPager.getContext().sendBroadcast(intent);
        }

    };

	public MonthPagerAdapter(Context context, ViewPager pager)
	{
		mPager = pager;
		// Starts one month back so the three views receive the previous, current and next months
		// in index order.
		Calendar monthIterator = DateUtils.nowCalendar();
		monthIterator.add(Calendar.MONTH, -1);
		mMonthPages = new ArrayList<>();
		// Three month views (previous, current, next) are reused for all pages
		for (int i = 0; i < 3; i++)
		{
			MonthView v = new MonthView(pager.getContext());
			v.setOnCellClickListener(mOnCellClickListener);
			v.setMonth(monthIterator);
			monthIterator.add(Calendar.MONTH, 1);
			mMonthPages.add(v);
		}

		mContext = context;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
		manager.registerReceiver(mOnDataChangedReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED"));
		manager.registerReceiver(mOnMovedToDayReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
		manager.registerReceiver(mOnMovingToDayReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVING_TO_DAY"));
	}

	public Calendar getMonth()
	{
		// For example, current item 499 gives index 499 % 3 = 1, the view holding the initial
		// current month.
		return mMonthPages.get(mPager.getCurrentItem() % mMonthPages.size()).month;
	}

    /**
     * Only the view on the current page gets the selection.
     */
    public final void selectDay(Calendar day)
    {
        int current = mPager.getCurrentItem();
        MonthView view = mMonthPages.get(current % mMonthPages.size());
        view.selectDay(day);
    }

	/**
	 * Relabels the three views around the current page so the current one shows the given month
	 * and its neighbours show the months on either side. Adding the size before the modulo keeps
	 * the previous index non-negative when the current item is 0. For item 499 this gives prev 0,
	 * curr 1 and next 2.
	 */
	public final void setMonth(Calendar month)
	{
		if (mPager != null)
		{
			Calendar monthPrev = (Calendar) month.clone();
			Calendar monthCurr = (Calendar) month.clone();
			Calendar monthNext = (Calendar) month.clone();
			int current = mPager.getCurrentItem();
			MonthView prev = mMonthPages.get((current - 1 + mMonthPages.size()) % mMonthPages.size());
			MonthView curr = mMonthPages.get((current) % mMonthPages.size());
			MonthView next = mMonthPages.get((current + 1) % mMonthPages.size());

			monthPrev.add(Calendar.MONTH, -1);
			monthCurr.add(Calendar.MONTH, 0);
			monthNext.add(Calendar.MONTH, 1);

			prev.setMonth(monthPrev);
			curr.setMonth(monthCurr);
			next.setMonth(monthNext);
		}
	}

	/**
	 * Refreshes all three views using the same index arithmetic as setMonth.
	 */
	private void refresh()
	{
		int current = mPager.getCurrentItem();
		MonthView prev = mMonthPages.get((current - 1 + mMonthPages.size()) % mMonthPages.size());
		MonthView curr = mMonthPages.get((current) % mMonthPages.size());
		MonthView next = mMonthPages.get((current + 1) % mMonthPages.size());
		prev.refresh();
		curr.refresh();
		next.refresh();
	}

	@Override
	public final Object instantiateItem(View v, int position)
	{
		MonthView curr;
		try
		{
			mIsSlidingRunning = true;
			// The pager reference is replaced by the container on every call.
			mPager = (DirectionalViewPager) v;
			int current = mPager.getCurrentItem();
			curr = mMonthPages.get((position) % mMonthPages.size());
			if (position == current)
			{
				Calendar monthCurr = curr.month;
				Calendar monthPrev = (Calendar) monthCurr.clone();
				Calendar monthNext = (Calendar) monthCurr.clone();
				monthPrev.add(Calendar.MONTH, -1);
				monthNext.add(Calendar.MONTH, 1);
			}
			// Relabeling only starts once all three views are attached; before that the months set
			// by the constructor stand. Example: a swipe from 499 to 500 gives view 500 % 3 = 2
			// the current month plus one.
			if (mPager.getChildCount() == mMonthPages.size())
			{
				Calendar month = mMonthPages.get((current) % mMonthPages.size()).month;
				if (position > current)
				{
					month = (Calendar) month.clone();
					month.add(Calendar.MONTH, 1);
					mMonthPages.get(position % mMonthPages.size()).setMonth(month);
				}
				else if (position < current)
				{
					month = (Calendar) month.clone();
					month.add(Calendar.MONTH, -1);
					mMonthPages.get(position % mMonthPages.size()).setMonth(month);
				}
			}
			// Views are attached only until there are three; after that they stay attached and are
			// reused.
			if (mPager.getChildCount() < mMonthPages.size())
			{
				mPager.addView(curr, 0);
			}
		}
		finally
		{
			// The flag is cleared even when the body throws, so data refreshes are not blocked
			// permanently.
			mIsSlidingRunning = false;
		}
		return curr;

	}

	/**
	 * Nothing is removed, because the same three views stay in the pager and are reused for other
	 * positions.
	 */
	@Override
	public void destroyItem(View container, int position, Object object)
	{
	}

	@Override
	public final int getCount()
	{
		return INFINITE;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}

	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public final Parcelable saveState()
	{
		// No pager state is kept; CalendarFragment saves the selected day itself.
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
	}

    /**
     * Set between the moving-to-day and moved-to-day broadcasts so data-change refreshes wait for
     * the jump to finish.
     */
    private boolean mIsMovingToDay = false;
    private final BroadcastReceiver mOnDataChangedReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!mIsSlidingRunning && !mIsMovingToDay)
			{
				refresh();
                // A refresh can drop the visible selection, so the clicked date is selected again
                // on the current page.
                if(clickedCell != null)
                {
                    selectDay(clickedCell.date);
                }
			}
		}
	};

    private final BroadcastReceiver mOnMovingToDayReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            mIsMovingToDay = true;
        }
    };

    private final BroadcastReceiver mOnMovedToDayReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The day defaults to 0 milliseconds when the extra is missing. It is trimmed to the
            // start of the day, the three views are moved around its month, and then data
            // refreshes are allowed again.
            long todayMills = intent.getLongExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY", 0);
            final Calendar day = DateUtils.startOfDay(DateUtils.toCalendar(todayMills));
            setMonth(day);
            mIsMovingToDay = false;
        }
    };

	@Override
	public void close()
	{
		AppLog.log("MonthpagerAdapter close");
        // Unregisters the same receivers that the constructor registered on the same context.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.unregisterReceiver(mOnMovingToDayReceiver);
        manager.unregisterReceiver(mOnMovedToDayReceiver);
		manager.unregisterReceiver(mOnDataChangedReceiver);
	}
}
