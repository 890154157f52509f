/*
 * Base for pager screens whose pages are date ranges loaded in the background; a subclass inflates
 * its layout and calls setupPager with its adapter, a loader id and the pager binding. The
 * LoaderManager then builds a GridPagerAdapter.AsyncLoader from the adapter's loaded and
 * not-loaded page ids, and swaps the result into the adapter. Local broadcasts move to today,
 * select a day or force a reload. They are registered in onResume and onStart and removed in the
 * matching onPause and onStop. Scrolling to either end grows the pager by an empty page, and
 * position changes refresh the title through updatePageInfo.
 */
package ru.elvoro.organizer.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.google.common.collect.Iterables;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.elvoro.organizer.DateFormatter;
import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.view.calendar.GridPagerAdapter;
import ru.elvoro.organizer.view.calendar.GridPagerAdapter.LoadResult;

public abstract class GridFragment<PageAdapter extends GridPagerAdapter> extends MainFragment {
	private PageAdapter pageAdapter;
	/**
	 * Must match the id used in every initLoader and restartLoader call, because onLoadFinished
	 * ignores results from other ids.
	 */
	private int loaderId;
	protected PagerBinding gridPager;
	private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

	/**
	 * Receives the move-to-today broadcast
	 */
	private final BroadcastReceiver todayReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, the value is 0 milliseconds, the epoch.
			long dayTime = intent.getLongExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY", 0L);
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTimeInMillis(dayTime);
			calendar = DateUtils.truncateToDay(calendar);

			if (pageAdapter != null) {
				// Finds the page that holds the day, makes the adapter bring that page in, and
				// returns its position for the pager.
				long pageId = pageAdapter.getPageId(calendar.getTimeInMillis());
				int pageNumber = pageAdapter.moveToPage(pageId);
				pageAdapter.setSelectedDay(calendar.getTimeInMillis());
				// Passing no args makes the loader fetch the adapter's not-loaded pages.
				getLoaderManager().restartLoader(loaderId, null, loaderCallbacks).forceLoad();

				// Passing false jumps to the page without a scroll animation.
				gridPager.setCurrentItem(pageNumber, false);
				updatePageInfo();
			}
		}
	};

	/**
	 * Broadcast for select day by external request
	 */
	private final BroadcastReceiver selectDayReceiver = new BroadcastReceiver() {
        public @Override void onReceive(Context context, Intent intent) {
			// If the extra is absent, the current moment is used.
			long dayTime = intent.getLongExtra("ru.elvoro.organizer.view.GridFragment.SELECT_DAY_DATE",
					DateUtils.getNow().getTimeInMillis());
			pageAdapter.setSelectedDay(dayTime);
		}
	};

	/**
	 * Async task Loader callback
	 */
	private final LoaderManager.LoaderCallbacks<LoadResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoadResult>() {
		@Override
		public void onLoadFinished(Loader<LoadResult> loader, LoadResult data) {
			// Only the loader with this fragment's id may replace the adapter's data.
			if (loader.getId() == loaderId) {
				Logger.log("GridFragment, mLoaderCallbacks, onLoadFinished, swapdata, mLoaderId=" + loaderId);
				pageAdapter.swapData(data);
			}
		}

		@Override
		public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
            Long[] permanentlyLoadedMonths;
			// With RELOAD_LOADED_MONTHS set to true, the pages already loaded are fetched again;
			// otherwise only the pages not yet loaded are requested.
			if (args != null && args.getBoolean("ru.elvoro.organizer.view.GridFragment.RELOAD_LOADED_MONTHS", false)) {
                permanentlyLoadedMonths = Iterables.toArray(pageAdapter.getLoadedPages(), Long.class);
				Logger.log("GridFragment, mLoaderCallbacks, onCreateLoader, mLoaderId=" + loaderId + ", reload_loaded");
			} else {
				permanentlyLoadedMonths = Iterables.toArray(pageAdapter.getNotLoadedPages(), Long.class);
				Logger.log("GridFragment, mLoaderCallbacks, onCreateLoader, mLoaderId=" + loaderId + ", load_not_loaded");
			}
            // The already-loaded page ids are passed to the loader in both cases.
            Long[] tempLoadedMonths = Iterables.toArray(pageAdapter.getLoadedPages(), Long.class);
			return new GridPagerAdapter.AsyncLoader(getActivity(), permanentlyLoadedMonths, tempLoadedMonths, pageAdapter);
		}

		@Override
		public void onLoaderReset(Loader<LoadResult> loader) {
			if (loader.getId() == loaderId) {
				Logger.log("GridFragment, mLoaderCallbacks, onLoaderReset, mLoaderId=" + loaderId);
			}
		}
	};

	@Override
	public void onResume() {
		// Both receivers are active only while the fragment is resumed; onPause must unregister
		// the same instances.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.registerReceiver(todayReceiver,
				new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
		localBroadcastManager.registerReceiver(selectDayReceiver,
				new IntentFilter("ru.elvoro.organizer.view.GridFragment.SELECT_DAY"));
		super.onResume();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(todayReceiver);
		localBroadcastManager.unregisterReceiver(selectDayReceiver);
		super.onPause();
	}

	/**
	 * Update view action implementation
	 */
	private final UpdateView updateView = new UpdateView() {
		@Override
		public void onUpdate() {
			Bundle args = new Bundle();
			args.putBoolean("ru.elvoro.organizer.view.GridFragment.RELOAD_LOADED_MONTHS", true);
			// Refetches every already-loaded page so that changed data shows up on pages that are
			// already built.
			getLoaderManager().restartLoader(loaderId, args, loaderCallbacks).forceLoad();
		}
	};

	/**
	 * UpdateView receiver
	 */
	private final UpdateView.UpdateViewReceiver updateViewReceiver = new UpdateView.UpdateViewReceiver(updateView);

	/**
	 * ViewPager page change listener
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public @Override
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public @Override
		void onPageSelected(int position) {
			Logger.log(this, "mOnPageChangeListener, onPageSelected, position=" + position);
			// Stored for use by onPageScrollStateChanged and updatePageInfo.
			currentPagePosition = position;
			updatePageInfo();
		}

		public @Override
		void onPageScrollStateChanged(int state) {
			// Edge growth waits until scrolling has stopped, so the page set never changes in the
			// middle of a swipe.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Prepending shifts every page up by one position, so jumping to position 1
				// without animation keeps the same page on screen: the page shown at 0 sits at 1
				// once the empty page is added before it. The flag is set only for the duration of
				// addEmptyPrevPage.
				if (currentPagePosition == 0) {
					pageAdapter.setIsAddPrevMonth(true);
					pageAdapter.addEmptyPrevPage();
					pageAdapter.setIsAddPrevMonth(false);
					gridPager.setCurrentItem(1, false);
				} else if (currentPagePosition == pageAdapter.getCount() - 1) {
					pageAdapter.addEmptyNextPage();
				}
				// Newly added empty pages count as not loaded, which starts a loader run for them.
				if (!Iterables.isEmpty(pageAdapter.getNotLoadedPages())) {
					Logger.log("GridFragment, page selected, restart loader, pages=" + Iterables.toString(pageAdapter.getNotLoadedPages()));
					getLoaderManager().restartLoader(loaderId, null, loaderCallbacks).forceLoad();
				}
			}
		}
	};

	private int currentPagePosition;

	@Override
	public void releaseResources() {
		super.releaseResources();
		// abandon() tells the loader that its current data will no longer be used.
		getLoaderManager().getLoader(loaderId).abandon();
	}

	@Override
	public Date getSelectedDate() {
		return pageAdapter.getSelectedDay();
	}

	/**
	 * Must be called from the subclass's onCreateView, before onStart, because onStart and the
	 * loader callbacks read loaderId and pageAdapter.
	 */
	protected void setupPager(PageAdapter pageAdapter, int loaderId, PagerBinding gridPager,
							   Bundle savedInstanceState) {
		this.pageAdapter = pageAdapter;
		this.loaderId = loaderId;
		this.gridPager = gridPager;
		this.gridPager.setAdapter(this.pageAdapter);
		// Keeps two pages on each side of the current page alive.
		this.gridPager.setOffscreenPageLimit(2);

		if (savedInstanceState == null) {
			// A fresh start opens at position 1 unless a start day overrides it; restored
			// instances skip this jump.
			currentPagePosition = 1;
			// open activity on received day
			if (startDay != null) {
				final Date date = DateUtils.truncateDate(new Date(startDay));
				long dayInMs = date.getTime();
				this.pageAdapter.setSelectedDay(dayInMs);
				long pageId = this.pageAdapter.getPageId(dayInMs);
				currentPagePosition = this.pageAdapter.moveToPage(pageId);
				// startDay is cleared so that a later setupPager call does not jump to that day
				// again.
				startDay = null;
			}
			this.gridPager.setCurrentItem(currentPagePosition, false);
			Logger.log("GridFragment onCreateViewInner, set position=" + currentPagePosition);
		}
		// The listener is attached after the initial jump, so that jump is not reported to it.
		this.gridPager.setOnPageChangeListener(pageChangeListener);
		if (usesDrawerPanel()) {
			// The cast requires the host to be a MainActivity whenever usesDrawerPanel returns
			// true.
			DrawerHelper.attachPager((MainActivity) getSupportActivity(), this.gridPager.getPager());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LoaderManager loaderManager = getLoaderManager();
		Loader<LoadResult> loader = loaderManager.getLoader(loaderId);
		// The first start creates the loader; later starts restart it with RELOAD_LOADED_MONTHS
		// set, so already-loaded pages are fetched again.
		if (loader == null) {
			Logger.log(this, "onStart, initLoader, mLoaderId=" + loaderId);
			loaderManager.initLoader(loaderId, null, loaderCallbacks).forceLoad();
		} else {
			Logger.log(this, "onStart, restartLoader, mLoaderId=" + loaderId);
			Bundle args = new Bundle();
			args.putBoolean("ru.elvoro.organizer.view.GridFragment.RELOAD_LOADED_MONTHS", true);
			loaderManager.restartLoader(loaderId, args, loaderCallbacks).forceLoad();
		}
		// Paired with the unregister call in onStop.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateViewReceiver,
                new IntentFilter("ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE"));
		updatePageInfo();
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateViewReceiver);
		super.onStop();
	}

	/**
	 * The default title is the page date's four-digit year; subclasses override it.
	 */
	protected String formatTitle(Date date) {
		return yearFormat.format(date);
	}

	protected String formatSubtitle(Date date) {
		return DateFormatter.format(date);
	}

	protected boolean usesDrawerPanel() {
		return false;
	}

	/**
	 * Subclasses override this to show the today button.
	 */
	protected boolean isTodayPage() {
		return false;
	}

	private void updatePageInfo() {
		// Reads the page at currentPagePosition, so that position must already be current when
		// this is called.
		Date date = DateUtils.normalizePageDate(pageAdapter.getPage(currentPagePosition));
		Logger.log(this, "outPageName, mCurrentPagePosition=" + currentPagePosition + ", date=" + date);
		updateTitle(formatTitle(date), formatSubtitle(date), isTodayPage());
	}
}
