/*
 * Shows one day per page in a horizontal pager, building on GridFragment. onCreateView inflates
 * the layout, creates a DayPagerAdapter for the restored display orientation and hands it to
 * setupPager with loader id 7. The title and subtitle hooks turn the page date into a relative day
 * word, the weekday name and day-month text. The chosen orientation is written to the saved state
 * so it survives recreation.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ViewPager;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.TimeZoneHelper;
import ru.elvoro.organizer.model.Orientation;
import ru.elvoro.organizer.view.calendar.DayPagerAdapter;

public class DayFragment extends GridFragment<DayPagerAdapter> {

	private final static String ORIENTATION_KEY = DayFragment.class.getName() + ".ORIENTATION_KEY";

	private Orientation displayMode = Orientation.Screen;
	private DayPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// The super call restores the view type and blanks the title; its null return value is not
		// used here.
		super.onCreateView(inflater, viewGroup, savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(ORIENTATION_KEY)) {
			String orientationName = savedInstanceState.getString(ORIENTATION_KEY);
			try {
				// valueOf needs the exact enum constant name, which onSaveInstanceState writes
				// with toString.
				displayMode = Orientation.valueOf(orientationName);
			} catch (IllegalArgumentException e) {
				// keep the default orientation
			}
		}

		View layout = inflater.inflate(R.layout.fragment_day, viewGroup, false);
		pagerAdapter = new DayPagerAdapter(displayMode);
		// Loader id 7 keys this fragment's background loader in the LoaderManager calls made by
		// GridFragment.
		setupPager(pagerAdapter, 7, new PagerBinding(
				(ViewPager) layout.findViewById(R.id.day_hours_pager)), savedInstanceState);

		return layout;
	}

	@Override
	protected String formatTitle(Date date) {
		// Matching uses exact millisecond equality, so only a date equal to the getToday value or
		// one day either side gets a prefix. For example, a date equal to tomorrow yields the
		// date_tomorrow string, then ", ", then the full weekday name such as "Friday".
		String title = "";
		Calendar current = DateUtils.getToday();
		Calendar yesterday = (Calendar) current.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Calendar tomorrow = (Calendar) current.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		if (yesterday.getTimeInMillis() == date.getTime()) {
			title = getString(R.string.date_yesterday);
		} else if (current.getTimeInMillis() == date.getTime()) {
			title = getString(R.string.date_today);
		}
		if (tomorrow.getTimeInMillis() == date.getTime()) {
			title = getString(R.string.date_tomorrow);
		}
		// An empty title means no relative day matched, so the weekday stands alone without the
		// comma.
		if (!title.equals("")) {
			title += ", ";
		}
		title += new SimpleDateFormat("EEEE").format(date);
		return title;
	}

	@Override
	protected String formatSubtitle(Date date) {
		return new SimpleDateFormat("d MMMM").format(date);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ORIENTATION_KEY, displayMode.toString());
	}

	@Override
	protected boolean isTodayPage() {
		final Date selectedDate = getSelectedDate();
		if (selectedDate == null) {
			return false;
		}
		// The selected date is placed in a calendar in the app time zone before DateUtils.isToday
		// checks it.
		final Calendar date = Calendar.getInstance(TimeZoneHelper.getTimeZone());
		date.setTime(selectedDate);
		return DateUtils.isToday(date);
	}

	@Override
	public Date getSelectedDate() {
		// The binding is null until setupPager stores it during onCreateView.
		if (gridPager == null) {
			return null;
		}
		int pos = gridPager.getCurrentItem();
		return pagerAdapter.getPage(pos);
	}
}
