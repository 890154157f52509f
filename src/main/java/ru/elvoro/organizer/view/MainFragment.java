/*
 * Base fragment for the main activity's screens. It registers itself with the host's
 * FragmentRegistrar once the activity is created, keeps and restores its view type across saved
 * state, and forwards title changes to an optional TitleListener. setStartIntent stores the day to
 * open on in startDay, which subclasses consume.
 */
package ru.elvoro.organizer.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.Logger;

public abstract class MainFragment extends Fragment {

	public AppSettings.ViewType viewType;

	private final static String VIEW_TYPE_KEY = MainFragment.class.getName() + ".VIEW_TYPE";

	private TitleListener titleListener;
	private static final String EMPTY_TITLE = "                                       ";
	private FragmentRegistrar activityRegistrar;

	protected Long startDay = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FragmentRegistrar, or this cast throws
		// ClassCastException.
		activityRegistrar = (FragmentRegistrar) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		Logger.log(this, "onCreateView");
		if (savedInstanceState != null && savedInstanceState.containsKey(VIEW_TYPE_KEY)) {
			// Restores the name written by onSaveInstanceState; valueOf needs an exact constant
			// name.
			this.viewType = AppSettings.ViewType.valueOf(savedInstanceState.getString(VIEW_TYPE_KEY));
		}
		// The space-filled title clears the bar until a subclass supplies the real text. The
		// method returns null, so subclasses inflate their own layout.
		updateTitle(EMPTY_TITLE, EMPTY_TITLE, false);
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration happens only after the activity is fully created, using the registrar
		// captured in onAttach.
		activityRegistrar.registerFragment(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.log(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (viewType != null) {
			Logger.log(this, "onSaveInstanceState, put view type");
			// A null view type is not saved, so a restore leaves the field as it was.
			outState.putString(VIEW_TYPE_KEY, viewType.toString());
		}
	}

	public interface TitleListener {
		void onTitleChanged(String s, String s1, boolean showTodayButton);
	}

	public Date getSelectedDate() {
		return null;
	}

	public void setTitleListener(TitleListener titleListener) {
		this.titleListener = titleListener;
	}

	/**
	 * Title updates made before setTitleListener is called are dropped.
	 */
	protected void updateTitle(String title, String description, boolean showTodayButton) {
		if (titleListener != null) {
			titleListener.onTitleChanged(title, description, showTodayButton);
		}
	}

	public interface FragmentRegistrar {
		void registerFragment(MainFragment fragment);
	}

	/**
	 * A hook that subclasses override to free loaders and similar resources; it does nothing here.
	 */
	public void releaseResources() {
	}

	/**
	 * Extract information from intent for start application on selected day
	 * 
	 * @param intent
	 *            intent the activity was started with, may be null
	 */
	public void setStartIntent(Intent intent) {
		Logger.log(this, "setStartIntent, intent is " + (intent == null ? "" : "not ") + "null");
		if (intent != null) {
			Logger.log(this, "setStartIntent. action=" + intent.getAction());
			// Only these two actions set startDay; any other intent leaves it unchanged.
			if ("widget_click".equals(intent.getAction())
					|| "ru.elvoro.organizer.view.MainFragment.OPEN_ON_DAY".equals(intent.getAction())) {
				// If day_field is missing, the milliseconds of the getToday value are used.
				this.startDay = intent.getLongExtra("day_field", DateUtils.getToday().getTimeInMillis());
				Logger.log(this, "setStartIntent, open on day " + startDay);
			}
		}
	}
}
