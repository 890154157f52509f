package ru.elvoro.organizer.alerts;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.CalendarStore;
import ru.elvoro.organizer.model.Event;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.EventView;
import ru.elvoro.organizer.view.SubtasksInfoView;

public class AlertAdapter extends ResourceCursorAdapter
{
	private final View.OnClickListener mDismissAlertListener;
	private final View.OnClickListener mViewListener;
	private final View.OnClickListener mSnoozeAlertListener;

	public AlertAdapter(Context context, int layout, View.OnClickListener viewListener,
		View.OnClickListener dismissAlertListener, View.OnClickListener snoozeAlertListener)
	{
		super(context, layout, null);
		mViewListener = viewListener;
		mDismissAlertListener = dismissAlertListener;
		mSnoozeAlertListener = snoozeAlertListener;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		int alertId = cursor.getInt(6);
		Event event = CalendarStore.getEvent(alertId);
		if (event != null)
		{
			updateView(view, event);
		}
	}

	private void updateView(View view, Event event)
	{
		final EventView eventView = (EventView) view.findViewById(R.id.alert_item_eventview);
		SubtasksInfoView description = (SubtasksInfoView) eventView.findViewById(R.id.event_view_description);
		description.setLeftMarginForSubtasks(0);
		eventView.initFromEventWithFullDates(event, DateUtils.now().getTime());
		eventView.findViewById(R.id.event_view_extended).setVisibility(View.VISIBLE);
		eventView.setOnChangeNote(new NoteChangeListener(event));
		view.setOnClickListener(mViewListener);
		view.findViewById(R.id.alert_item_dismiss).setOnClickListener(mDismissAlertListener);
		view.findViewById(R.id.alert_item_snooze).setOnClickListener(mSnoozeAlertListener);
	}

	private class NoteChangeListener implements EventView.OnChangeNoteListener
	{
		private final Event alert;

		public NoteChangeListener(Event alert)
		{
			this.alert = alert;
		}

		@Override
		public void onChangeNote(String s)
		{
			alert.setNote(s);
			CalendarStore.updateEvent(alert);
		}
	}
}
