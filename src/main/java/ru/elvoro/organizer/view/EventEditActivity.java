/*
 * Runs the screen that creates, edits or copies a calendar event. onCreate builds a CalendarEvent
 * from the intent (a new one, one loaded by id and instance times, or one from an insert or edit
 * action), binds it to the form and wires the listeners. While the user edits, the begin and end
 * instants live in beginMillis and endMillis, and a recurring event keeps its length in
 * event.duration instead of endMillis; every picker and checkbox listener updates these values and
 * then redraws the labels through refreshDateTimeLabels. On save, copyFormToEvent writes the
 * working values back, and saveEvent chooses insert or one of the EventHelper update calls from
 * isNew, isCopying and recurrenceChoice before storing reminders and recipients. For a recurring
 * event, recurrenceChoice is set by the scope dialog or by an intent extra before any save.
 */
package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.google.common.collect.Iterables;

import agenda.CalendarEvent;
import agenda.Recipient;
import agenda.RecurrenceRule;

import app.core.ThemeColors;

import app.dialog.ColorPickerDialog;
import app.dialog.DialogFactory;

import app.agenda.DrawerUpdater;

import app.time.DurationUtils;
import app.time.RecipientCandidate;
import app.time.RecipientLookupTask;
import app.time.TextFormatter;
import app.time.TimeZones;

import app.ui.BaseToolbarActivity;
import app.ui.SpeechHelper;

import ru.elvoro.organizer.ColorUtils;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public final class EventEditActivity extends BaseToolbarActivity {
	/**
	 * Intent extra keys. EXTRA_EVENT_ID carries event.id as written by createIntent,
	 * and onCreate loads an event only when the ID, BEGIN and END extras are all present.
	 */
	public static final String EXTRA_EVENT_ID = "ru.elvoro.organizer.view.EventEditActivity.EventId";
	public static final String EXTRA_EVENT_BEGIN = "ru.elvoro.organizer.view.EventEditActivity.EventBegin";
	public static final String EXTRA_EVENT_END = "ru.elvoro.organizer.view.EventEditActivity.EventEnd";
	public static final String EXTRA_PROFILE_ID = "ru.elvoro.organizer.view.EventEditActivity.PROFILE_ID";
	public static final String NEW_EVENT_BEGIN_DATE = "NewEventBeginDate";
	public static final String NEW_EVENT_TEXT = "NewEventText";
	/**
	 * Profile id that makes setupCalendarSpinner treat every calendar as a profile calendar; an
	 * absent profile extra reads as -1.
	 */
	public static final int ALL_PROFILES_ID = -4;
	/**
	 * Int extra that, when present, sets recurrenceChoice directly and stops
	 * showDeleteChoiceDialog from showing the scope dialog.
	 */
	public static final String RRULE_EVENT_TYPE = "RruleEventType";
	public static final String EXTRA_IS_COPYING = "ru.elvoro.organizer.view.EventEditActivity.IS_COPYING";

	/**
	 * Scope values for changes to a recurring event. They are stored in recurrenceChoice and read
	 * by copyFormToEvent and saveEvent.
	 */
	public static final int CHOICE_DELETE_ALL_EVENTS = 0;
	public static final int CHOICE_DELETE_FUTURE_EVENTS = 1;
	public static final int CHOICE_DELETE_THIS_EVENT = 2;

	/**
	 * Request codes for startActivityForResult. onActivityResult compares against the literals 1
	 * and 2, which have the same values as REQUEST_CODE_VOICE and REQUEST_CODE_RRULE.
	 */
	public static final int REQUEST_CODE_VOICE = 1;
	public static final int REQUEST_CODE_RRULE = 2;
	public static final int REQUEST_CODE_LOCATION = 3;

	public EventEditActivity() {
		super(0);
	}

	/**
	 * Возвращает intent создания нового события
	 * 
	 * @param context
	 *            контекст
	 * @param text
	 *            начальный текст события
	 * @param beginD
	 *            начальное время события (используется только дата)
	 * @return intent создания нового установленным начальным текстом и
	 *         начальным временем события
	 */
	public static Intent newIntent(Context context, String text,
			Date beginD, Integer profileId) {
		Intent intent = new Intent(context, EventEditActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The begin extra is written only for a day other than today, as beginD plus
		// DEFAULT_START_HOUR hours. A beginD at midnight of another day gives noon of that day.
		// For today the extra is left out, so onCreate falls back to defaultBeginMillis.
		if (beginD != null && !DateTimeUtils.isSameDay(beginD, new Date())) {
			intent.putExtra(NEW_EVENT_BEGIN_DATE, new Date(beginD.getTime()
					+ DateUtils.HOUR_IN_MILLIS * DEFAULT_START_HOUR).getTime());
		}
		if (text != null) {
			intent.putExtra(NEW_EVENT_TEXT, text);
		}
		if (profileId != null) {
			intent.putExtra(EXTRA_PROFILE_ID, profileId);
		}
		return intent;
	}

	/**
	 * Возвращает intent создания нового события
	 * 
	 * @param context
	 *            контекст
	 * @param text
	 *            начальный текст события
	 * @param beginD
	 *            начальное время события (используется полная дата и время)
	 * @return intent создания нового установленным начальным текстом и
	 *         начальным временем события
	 */
	public static Intent createNewEventIntentAt(Context context, String text,
			Date beginD, Integer profileId) {
		Intent intent = new Intent(context, EventEditActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Unlike newIntent, the exact instant is stored whatever the day, so beginD
		// must not be null here.
		intent.putExtra(NEW_EVENT_BEGIN_DATE, beginD.getTime());
		if (text != null) {
			intent.putExtra(NEW_EVENT_TEXT, text);
		}
		if (profileId != null) {
			intent.putExtra(EXTRA_PROFILE_ID, profileId);
		}
		return intent;
	}

	/**
	 * Возвращает intent редактирования события
	 * 
	 * @param context
	 *            контекст
	 * @param event
	 *            редактируемое событие
	 * @return intent редактирования события
	 */
	public static Intent createIntent(Context context, CalendarEvent event,
			Integer profileId, boolean isCopying) {
		Intent intent = new Intent(context, EventEditActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The event's id is passed, and begin and end identify the instance;
		// onCreate hands all three to EventHelper.loadEvent.
		intent.putExtra(EXTRA_EVENT_ID, event.id);
		intent.putExtra(EXTRA_EVENT_BEGIN, event.begin);
		intent.putExtra(EXTRA_EVENT_END, event.end);
		if (profileId != null) {
			intent.putExtra(EXTRA_PROFILE_ID, profileId);
		}
		// Always written, so onCreate reads false for intents built by the two new-event
		// factories, which leave this extra out.
		intent.putExtra(EXTRA_IS_COPYING, isCopying);
		return intent;
	}

	public LayoutInflater layoutInflater;

	/**
	 * Writable calendars offered in the spinner, in sortCalendars order; spinner positions index
	 * this list.
	 */
	public final ArrayList<ru.elvoro.organizer.model.Calendar> calendars = new ArrayList<>();
	/**
	 * Zones offered in the time zone spinner; spinner positions index this list.
	 */
	public List<DateTimeUtils.TimeZoneEntry> timeZones;
	public CalendarEvent event;
	/**
	 * Unedited copy of a loaded event. saveEvent passes it to the future-events and
	 * single-instance updates and compares its id; it stays null for new events.
	 */
	public CalendarEvent originalEvent;
	public boolean isNew;
	/**
	 * Working begin and end instants. event.begin and event.end are overwritten from them only in
	 * copyFormToEvent. For a recurring event, the end that is shown and edited is beginMillis plus
	 * event.duration, not endMillis.
	 */
	public long beginMillis;
	public long endMillis;
	/**
	 * Null until onCreate reads EXTRA_IS_COPYING; getTitleResId treats null as not copying.
	 */
	public Boolean isCopying = null;

	public EditText titleEdit;
	public View colorContainer;
	public View colorDot;
	public Button beginDateButton;
	public Button beginTimeButton;
	public Button endDateButton;
	public Button endTimeButton;
	public StylableSpinner calendarSpinner;
	public StylableSpinner timeZoneSpinner;
	public StylableCheckBox allDayCheckBox;
	public EditText locationEdit;
	public StylableRecipientEditTextView recipientsView;
	public SubtasksView descriptionView;
	public ReminderListView remindersView;
	public RepeatingView repeatingView;

	/**
	 * Parallel to the dialog items built in showDeleteChoiceDialog, so a clicked index maps to a
	 * CHOICE_ constant.
	 */
	public ArrayList<Integer> deleteChoices;
	/**
	 * Edit scope for a recurring event. Null means no scope was chosen, which copyFormToEvent and
	 * saveEvent handle as a plain update.
	 */
	public Integer recurrenceChoice = null;
	/**
	 * Wall-clock times saved when all-day is turned on, so that turning it off restores them
	 * instead of using DEFAULT_START_HOUR and DEFAULT_END_HOUR.
	 */
	public Integer savedBeginHour = null;
	public Integer savedBeginMinute = null;
	public Integer savedEndHour = null;
	public Integer savedEndMinute = null;
	/**
	 * Zone the event had before all-day forced it to UTC; it is restored when all-day is cleared.
	 */
	public String savedTimeZone = null;
	// the first selection callback after filling a spinner is skipped
	public boolean calendarSpinnerReady = true;
	public boolean timeZoneSpinnerReady = true;
	/**
	 * Rule kept while repeating is switched off, so that switching it back on restores this rule
	 * instead of creating a new daily one.
	 */
	public String recurrenceRule = null;
	/**
	 * Value currently chosen in the colour picker, starting from event.color; it is passed back
	 * to the dialog as the selected value.
	 */
	public int colorIndex = 0;

	/**
	 * Calendars of the active profile. They sort first and are drawn bright in the calendar
	 * spinner.
	 */
	public final ArrayList<ru.elvoro.organizer.model.Calendar> profileCalendars = new ArrayList<>();
	public List<EventHelper.ColorEntry> colorOptions;

	/**
	 * Returns the next whole hour in the given zone: 14:37:12.500 becomes 15:00:00.000. At 23:xx
	 * the hour add rolls over into the next day.
	 */
	public static long defaultBeginMillis(String timeZone) {
		GregorianCalendar c = new GregorianCalendar(
				TimeZones.toTimeZone(timeZone));
		c.set(GregorianCalendar.MINUTE, 0);
		c.set(GregorianCalendar.SECOND, 0);
		c.set(GregorianCalendar.MILLISECOND, 0);
		c.add(GregorianCalendar.HOUR_OF_DAY, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Turning repeat on converts the fixed end into a duration string; a 10:00–11:00 event gets
	 * DurationUtils' one-hour string. It then restores the stored rule or starts a DAILY one.
	 * Turning repeat off stores the rule in recurrenceRule and rebuilds endMillis from beginMillis
	 * plus the duration.
	 */
	public final CompoundButton.OnCheckedChangeListener onRepeatCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				event.setDuration(DurationUtils.toDurationString(endMillis
						- beginMillis));
				if (recurrenceRule == null) {
					RecurrenceRule rule = RecurrenceRule.create(
							EventEditActivity.this, true);
					rule.setFrequency("DAILY");
					event.setRrule(rule.toRRuleString());
				} else {
					event.setRrule(recurrenceRule);
				}
			} else {
				recurrenceRule = event.rrule;
				endMillis = beginMillis + DurationUtils.toMillis(event.duration);
				event.setDuration(null);
				event.setRrule(null);
			}
			// The view gets the rule bound to a calendar at event.begin in the event's zone, or
			// null so that no repetition is shown.
			GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar
					.getInstance(TimeZones.toTimeZone(event.timeZone));
			calendar.setTimeInMillis(event.begin);
			if (event.rrule != null) {
				RecurrenceRule rule = RecurrenceRule.parse(
						EventEditActivity.this, event.rrule, true).setCalendar(
						calendar);
				repeatingView.setRule(rule, null);
			} else {
				repeatingView.setRule(null, null);
			}
		}
	};
	/**
	 * Opens the rule editor with the current rrule and the begin day of the month as dtstart. The
	 * fixed code 2 matches the onActivityResult branch that applies the result.
	 */
	public final View.OnClickListener onRecurrenceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(EventEditActivity.this,
					RecurrenceRuleEditActivity.class);
			Calendar calendar = Calendar
					.getInstance(TimeZones.toTimeZone(event.timeZone));
			calendar.setTimeInMillis(beginMillis);
			Bundle extras = new Bundle();
			extras.putString("rrule", event.rrule);
			extras.putInt("dtstart", calendar.get(Calendar.DATE));
			extras.putBoolean("is_event", true);
			intent.putExtras(extras);
			startActivityForResult(intent, 2);
		}
	};
	/**
	 * Changes made inside RepeatingView are written straight to event.rrule.
	 */
	public final RepeatingView.RecurrenceListener onRepeatChangedListener = new RepeatingView.RecurrenceListener() {
		@Override
		public void onRuleChanged(RecurrenceRule rule) {
			event.setRrule(rule.toRRuleString());
		}
	};
	/**
	 * Turning all-day on records the current wall-clock times and zone, truncates both ends to the
	 * UTC day and adds one day to the end. A 10:00–11:00 event on the 5th thus becomes the 5th at
	 * 00:00 UTC to the 6th at 00:00 UTC, and the zone becomes UTC.
	 */
	public final CompoundButton.OnCheckedChangeListener onAllDayCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Calendar start = Calendar.getInstance(TimeZones
					.toTimeZone(event.timeZone));
			start.setTimeInMillis(beginMillis);
			Calendar end = Calendar.getInstance(TimeZones
					.toTimeZone(event.timeZone));
			end.setTimeInMillis(event.hasRecurrence() ? beginMillis
					+ DurationUtils.toMillis(event.duration) : endMillis);
			if (isChecked) {
				savedBeginHour = start.get(Calendar.HOUR_OF_DAY);
				savedBeginMinute = start.get(Calendar.MINUTE);
				savedEndHour = end.get(Calendar.HOUR_OF_DAY);
				savedEndMinute = end.get(Calendar.MINUTE);
				DateTimeUtils.truncateToUtcDay(start);
				DateTimeUtils.truncateToUtcDay(end);
				end.add(Calendar.DATE, 1);
				savedTimeZone = event.timeZone;
				event.setTimeZone("UTC");
			} else {
				// Turning all-day off removes that extra day and puts back the saved times, or
				// 12:00–13:00 when none were saved, in the saved zone. Without a saved zone it
				// uses the time zone of the event's calendar, or the device zone when that
				// calendar is not found.
				int startHour = DEFAULT_START_HOUR;
				int startMinute = 0;
				int endHour = DEFAULT_END_HOUR;
				int endMinute = 0;
				if (savedBeginHour != null) {
					startHour = savedBeginHour;
					startMinute = savedBeginMinute;
					endHour = savedEndHour;
					endMinute = savedEndMinute;
				}
				end.add(Calendar.DATE, -1);
				String timezone = savedTimeZone;
				if (timezone == null) {
					ru.elvoro.organizer.model.Calendar current = EventHelper.getCalendar(event.calendarId);
					timezone = current != null ? current.timeZone : TimeZone.getDefault().getID();
				}
				DateTimeUtils.setCalendarTimeZone(start, startHour,
						startMinute, timezone);
				DateTimeUtils.setCalendarTimeZone(end, endHour, endMinute,
						timezone);
				event.setTimeZone(timezone);
			}
			event.setAllDay(isChecked);
			beginMillis = start.getTimeInMillis();
			endMillis = end.getTimeInMillis();
			// A recurring event keeps its length in the duration, so the duration is recomputed
			// from the new ends.
			if (event.hasRecurrence()) {
				event.setDuration(DurationUtils.toDurationString(endMillis
						- beginMillis));
			}
			// The zone spinner is hidden for all-day events and shown again, with the restored
			// zone selected, otherwise.
			selectTimeZoneInSpinner();
			refreshDateTimeLabels();
		}
	};
	/**
	 * Moving the begin date shifts the end by the same offset, so the length is kept: moving the
	 * begin from the 10th to the 12th also moves the end two days later.
	 */
	public final DatePickerDialog.OnDateSetListener onBeginDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			Calendar start = Calendar.getInstance(TimeZones
					.toTimeZone(event.timeZone));
			start.setTimeInMillis(beginMillis);
			DateTimeUtils.setCalendarDate(start, year, monthOfYear, dayOfMonth);
			long offset = start.getTimeInMillis() - beginMillis;
			beginMillis = start.getTimeInMillis();
			endMillis = endMillis + offset;
			// If the rule repeats on a day of the month, that day follows the new begin date, so
			// BYMONTHDAY 10 becomes 12.
			if (event.rrule != null) {
				RecurrenceRule rule = RecurrenceRule.parse(
						EventEditActivity.this, event.rrule, true);
				if (rule.getByMonthDay() != null) {
					rule.setByMonthDay(start.get(Calendar.DAY_OF_MONTH));
					event.setRrule(rule.toRRuleString());
				}
			}
			refreshDateTimeLabels();
		}
	};
	/**
	 * For a recurring event the current end is taken from the duration. An end before the begin is
	 * clamped to the begin. All-day ends are stored one day past the chosen day, matching the day
	 * subtracted in showDatePicker and refreshDateTimeLabels, so picking the 7th stores the 8th at
	 * the same time of day.
	 */
	public final DatePickerDialog.OnDateSetListener onEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			long rawEnd = event.hasRecurrence() ? beginMillis + DurationUtils.toMillis(event.duration)
					: endMillis;
			GregorianCalendar end = (GregorianCalendar) GregorianCalendar
					.getInstance(TimeZones.toTimeZone(event.timeZone));
			end.setTimeInMillis(rawEnd);
			DateTimeUtils.setCalendarDate(end, year, monthOfYear, dayOfMonth);
			long selected = end.getTimeInMillis();
			if (selected < beginMillis) {
				selected = beginMillis;
			}
			if (event.allDay) {
				selected += DateUtils.DAY_IN_MILLIS;
			}
			// A recurring event stores the new length as its duration; any other event stores the
			// end instant.
			if (event.hasRecurrence()) {
				event.setDuration(DurationUtils.toDurationString(selected
						- beginMillis));
			} else {
				endMillis = selected;
			}
			refreshDateTimeLabels();
		}
	};
	/**
	 * Changing the begin time shifts the end by the same offset, so a 10:00–11:00 event set to
	 * begin at 14:00 becomes 14:00–15:00.
	 */
	public final TimePickerDialog.OnTimeSetListener onBeginTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay,
				int minute) {
			Calendar start = Calendar.getInstance(TimeZones
					.toTimeZone(event.timeZone));
			start.setTimeInMillis(beginMillis);
			DateTimeUtils.setCalendarTime(start, hourOfDay, minute, 0);
			long offset = start.getTimeInMillis() - beginMillis;
			beginMillis = start.getTimeInMillis();
			endMillis = endMillis + offset;
			refreshDateTimeLabels();
		}
	};
	/**
	 * Works like the end date listener but for the time of day. There is no all-day day shift,
	 * because the time buttons are hidden for all-day events.
	 */
	public final TimePickerDialog.OnTimeSetListener onEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			long rawEnd = event.hasRecurrence() ? beginMillis + DurationUtils.toMillis(event.duration)
					: endMillis;
			GregorianCalendar end = (GregorianCalendar) GregorianCalendar
					.getInstance(TimeZones.toTimeZone(event.timeZone));
			end.setTimeInMillis(rawEnd);
			DateTimeUtils.setCalendarTime(end, hourOfDay, minute, 0);
			long selected = end.getTimeInMillis();
			if (selected < beginMillis) {
				selected = beginMillis;
			}
			if (event.hasRecurrence()) {
				event.setDuration(DurationUtils.toDurationString(selected
						- beginMillis));
			} else {
				endMillis = selected;
			}
			refreshDateTimeLabels();
		}
	};

	/**
	 * Copies every title edit into event.title; saveIfValid checks that value to decide whether
	 * a new event gets saved.
	 */
	public final TextWatcher titleWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String title = s.toString();
			event.setTitle(title);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * The location field is stored through event.setLocation, while saveIfValid stores the
	 * description view in event.description.
	 */
	public final TextWatcher locationWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String location = s.toString();
			event.setLocation(location);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Stores the scope and redraws RepeatingView from event.rrule, which is non-null on every
	 * shown call path because they are reached only for recurring events.
	 */
	public final void applyRepeatChoiceAndRefresh(int repeatChoice) {
		setRecurrenceType(repeatChoice);
		GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar
				.getInstance(TimeZones.toTimeZone(event.timeZone));
		calendar.setTimeInMillis(event.begin);
		RecurrenceRule rule = RecurrenceRule.parse(EventEditActivity.this,
				event.rrule, true).setCalendar(calendar);
		repeatingView.setRule(rule, recurrenceChoice);
	}

	/**
	 * Keeps the wall-clock fields and reinterprets them in the new zone, so 09:00 stays 09:00 and
	 * the instants move by the difference between the two zones.
	 */
	public final void applyTimeZoneToEvent(String timeZoneId) {
		Calendar start = Calendar.getInstance(TimeZones
				.toTimeZone(event.timeZone));
		start.setTimeInMillis(beginMillis);
		Calendar end = Calendar.getInstance(TimeZones
				.toTimeZone(event.timeZone));
		end.setTimeInMillis(endMillis);
		Calendar newStart = DateTimeUtils.createCalendarInZone(
				start.get(Calendar.YEAR), start.get(Calendar.MONTH),
				start.get(Calendar.DAY_OF_MONTH),
				start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
				timeZoneId);
		Calendar newEnd = DateTimeUtils.createCalendarInZone(
				end.get(Calendar.YEAR), end.get(Calendar.MONTH),
				end.get(Calendar.DAY_OF_MONTH),
				end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE),
				timeZoneId);
		beginMillis = newStart.getTimeInMillis();
		endMillis = newEnd.getTimeInMillis();
		event.setTimeZone(timeZoneId);
	}

	/**
	 * Looks up the form views, which must happen before any listener or setup method uses them;
	 * recipientsView is looked up later, in onCreate.
	 */
	public final void bindViews() {
		remindersView = findViewById(R.id.event_edit_reminders);
		titleEdit = findViewById(R.id.event_edit_title);
		colorContainer = findViewById(R.id.event_edit_color);
		colorDot = colorContainer.findViewById(R.id.color_dialog_item_color_view);
		beginDateButton = findViewById(R.id.event_edit_begin_date);
		beginTimeButton = findViewById(R.id.event_edit_begin_time);
		endDateButton = findViewById(R.id.event_edit_end_date);
		endTimeButton = findViewById(R.id.event_edit_end_time);
		allDayCheckBox = findViewById(R.id.event_edit_all_day);
		calendarSpinner = findViewById(R.id.event_edit_calendar);
		timeZoneSpinner = findViewById(R.id.event_edit_timezone);
		descriptionView = findViewById(R.id.event_edit_decription);
		locationEdit = findViewById(R.id.event_edit_location);
		repeatingView = findViewById(R.id.event_edit_repeating);
	}

	@Override
	public int getLayoutId() {
		return R.layout.event_edit;
	}

	/**
	 * Writes the working instants back into event just before saving. For a recurring event,
	 * dtEnd is cleared and dtStart takes beginMillis. The exception is the all-events scope,
	 * where dtStart is shifted by how far the begin moved: moving the begin one hour later adds
	 * 3600000. A non-recurring event gets dtStart from beginMillis and dtEnd from endMillis.
	 */
	public final void copyFormToEvent() {
		if (event.hasRecurrence()) {
			event.setDtEnd(null);
			if (recurrenceChoice == null) {
				// was not selected recurrence
				event.setDtStart(beginMillis);
			} else {
				switch (recurrenceChoice) {
				case CHOICE_DELETE_THIS_EVENT:
					event.setDtStart(beginMillis);
					break;
				case CHOICE_DELETE_ALL_EVENTS:
					long offset = beginMillis - event.begin;
					event.setDtStart(event.dtStart + offset);
					break;
				case CHOICE_DELETE_FUTURE_EVENTS:
					event.setDtStart(beginMillis);
					break;
				default:
					throw new IllegalStateException();
				}
			}
		} else {
			event.setDtStart(beginMillis);
			event.setDtEnd(endMillis);
		}
		// Must come after the switch, which reads the old event.begin to compute the offset.
		event.begin = beginMillis;
		event.end = endMillis;
	}

	@Override
	public int getTitleResId() {
		// Shows the copying title only when isCopying is true.
		return isCopying == null ? R.string.eventedit_actionbar_title
				: isCopying ? R.string.dialog_label_copying
						: R.string.eventedit_actionbar_title;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 1 fills the title from the speech result. Code 2 applies the rule returned by the
		// recurrence editor and redraws RepeatingView with the current scope.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			titleEdit.setText(SpeechHelper.getSpeechResult(intent));
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			String rrule = intent.getStringExtra("rrule");
			event.setRrule(rrule);
			GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar
					.getInstance(TimeZones.toTimeZone(event.timeZone));
			calendar.setTimeInMillis(event.begin);
			RecurrenceRule rule = RecurrenceRule.parse(EventEditActivity.this,
					event.rrule, true).setCalendar(calendar);
			repeatingView.setRule(rule, recurrenceChoice);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// Back saves through the same check as the save menu item before leaving.
		saveIfValid();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that getTitleResId sees the intent's value from this point
		// on.
		isCopying = getIntent().getBooleanExtra(EXTRA_IS_COPYING, false);
		super.onCreate(savedInstanceState);

		// Shortcut creation returns a launch shortcut to this activity as the result and closes
		// without showing the form.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			Intent shortcutIntent = new Intent(this, EventEditActivity.class);
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.ic_shortcut_add_event);
			Intent data = new Intent();
			data.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			data.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.menu_add_event));
			data.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			setResult(RESULT_OK, data);
			finishAndRemoveTask();
			return;
		}
		if (OrganizerApplication.isAnyPermissionMissing()) {
			finishAndRemoveTask();
			startActivity(new Intent(this, PermissionApiActivity.class));
			return;
		}

		layoutInflater = LayoutInflater.from(this);
		bindViews();

		final Intent intent = getIntent();
		final String action = intent.getAction();
		CalendarEvent loadedEvent = null;

		// ACTION_EDIT first tries to read an existing event from the intent. If that yields
		// nothing, the same action takes the new-event path below and is read by
		// readNewEventFromIntent.
		if (action != null && action.equals(Intent.ACTION_EDIT)) {
            loadedEvent = EventHelper.readEventFromIntent(intent);
		} else if (intent.hasExtra(EXTRA_EVENT_ID)
				&& intent.hasExtra(EXTRA_EVENT_BEGIN)
				&& intent.hasExtra(EXTRA_EVENT_END)) {
			long eventId = intent.getLongExtra(EXTRA_EVENT_ID, -1);
			long eventBegin = intent.getLongExtra(EXTRA_EVENT_BEGIN, -1);
			long eventEnd = intent.getLongExtra(EXTRA_EVENT_END, -1);
			loadedEvent = EventHelper.loadEvent(eventId, eventBegin, eventEnd);
		}

		// isNew decides between insert and update in saveEvent, whether the calendar spinner is
		// enabled, and how reminders are initialised.
		isNew = loadedEvent == null;

		if (isNew) {
			// A new event needs a default calendar; without one the editor closes with a message.
			Long calendarId = EventHelper.getDefaultCalendarId();
			if (calendarId == null) {
				Toast.makeText(this, R.string.no_syncable_calendars,
						Toast.LENGTH_LONG).show();
				finishAndRemoveTask();
				return;
			}
			String timeZone = TimeZone.getDefault().getID();

			if (action != null
					&& (action.equals(Intent.ACTION_INSERT) || action
							.equals(Intent.ACTION_EDIT))) {
				event = EventHelper.readNewEventFromIntent(intent);
				if (event == null) {
					Toast.makeText(this, R.string.no_syncable_calendars,
							Toast.LENGTH_LONG).show();
					finishAndRemoveTask();
					return;
				}
				// An event that arrives with a rule gets the all-events scope, so
				// showDeleteChoiceDialog asks nothing and RepeatingView is filled.
				if (event.hasRecurrence()) {
					applyRepeatChoiceAndRefresh(CHOICE_DELETE_ALL_EVENTS);
				}
				adjustSoftInput();
			} else {
				// The begin comes from NEW_EVENT_BEGIN_DATE or, when that is absent, from the next
				// whole hour; the end is one hour later.
				long beginD = intent.getLongExtra(NEW_EVENT_BEGIN_DATE,
						defaultBeginMillis(timeZone));
				String summary = intent.getStringExtra(NEW_EVENT_TEXT);
				if (summary == null)
					summary = "";
				long endD = beginD + DateUtils.HOUR_IN_MILLIS;
				ru.elvoro.organizer.model.Calendar calendar = EventHelper.getCalendar(calendarId);
				event = new CalendarEvent(0, calendarId, summary, beginD, endD,
						false, calendar != null ? calendar.color : 0);
				if (getResources().getBoolean(R.bool.isTablet)) {
					adjustSoftInput();
				}
			}
			// Shared plain text goes into event.description, which the description view shows below.
			if (action != null && action.equals(Intent.ACTION_SEND)
					&& intent.getType() != null) {
				String msgType = intent.getType();
				if ("text/plain".equals(msgType)) {
					String text = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (text != null) {
						event.setDescription(text);
					}
				}
			}
			// Replaces any zone read from the intent with the device zone.
			event.setTimeZone(timeZone);
		} else {
			try {
				// The event is read again from the loaded ids, and originalEvent is read by a
				// second call to serve as the unedited copy in saveEvent. A null from either call,
				// or any exception, closes the editor.
				event = EventHelper.loadEvent(loadedEvent.id, loadedEvent.begin, loadedEvent.end);
				originalEvent = EventHelper.loadEvent(loadedEvent.id, loadedEvent.begin, loadedEvent.end);
				if (event == null || originalEvent == null) {
					Toast.makeText(this, R.string.error_event_item_reading, Toast.LENGTH_SHORT).show();
					finishAndRemoveTask();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_event_item_reading, Toast.LENGTH_SHORT).show();
				finishAndRemoveTask();
				return;
			}
			adjustSoftInput();
		}

		// Seeds the working instants; the labels drawn below come from them.
		beginMillis = event.begin;
		endMillis = event.end;

		// The text is set before the watchers are added, so the initial fill does not call
		// setTitle or setLocation.
		setTextOrEmpty(titleEdit, event.title);
		titleEdit.addTextChangedListener(titleWatcher);
		setTextOrEmpty(locationEdit, event.location);
		locationEdit.addTextChangedListener(locationWatcher);

		beginDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(PICKER_BEGIN_DATE);
			}
		});
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(PICKER_END_DATE);
			}
		});
		beginTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(PICKER_BEGIN_TIME);
			}
		});
		endTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(PICKER_END_TIME);
			}
		});

		// The stored state is set before the listener is added, so that restoring it does not run
		// the all-day conversion.
		allDayCheckBox.setChecked(event.allDay);
		allDayCheckBox.setOnCheckedChangeListener(onAllDayCheckedListener);
		refreshDateTimeLabels();

		String defaultDescription = "";
		// The description view shows event.description, or nothing when it is null.
		if (event.description != null) {
			defaultDescription = event.description;
		}
		descriptionView.setText(defaultDescription);

		SpeechHelper.setupSpeechButton(this, R.id.event_edit_title_voice,
				REQUEST_CODE_VOICE);

		// The calendar list must be built before this check; with no writable calendar the editor
		// closes.
		setupCalendarSpinner();
		if (calendars.size() == 0) {
			Toast.makeText(this, R.string.no_syncable_calendars,
					Toast.LENGTH_LONG).show();
			finishAndRemoveTask();
			return;
		}

		setupTimeZoneSpinner();

		repeatingView.setListeners(onRepeatCheckedListener,
				onRecurrenceClickListener, onRepeatChangedListener);
		// For a recurring event without a scope, this asks which occurrences the edit applies to;
		// cancelling the question closes the editor.
		showDeleteChoiceDialog(isCopying);

		if (isNew) {
			remindersView.initNewEvent(event.calendarId);
		} else {
			remindersView.loadReminders (event);
		}
		// The view is looked up here, but its adapter setup waits for setupRecipients, which runs
		// on window focus.
		recipientsView = findViewById(R.id.event_edit_recipient);
		recipientsView.setPopupTextColor(ThemeColors.getPrimaryTextColor(this));
		hideLocationPick();

		setupColorPicker();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets to handle its own items first.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		int itemId = item.getItemId();
		if (itemId == R.id.commandline_save) {
			// Save runs the same validity check as back and then closes; cancel closes without
			// saving.
			saveIfValid();
			finishAndRemoveTask();
			return true;
		} else if (itemId == R.id.commandline_cancel) {
			finishAndRemoveTask();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Called on every focus change; setupRecipients does its work only while the view has no
		// adapter, so it runs once.
		setupRecipients();
	}

	/**
	 * The end shown for a recurring event is the begin plus the duration. All-day ends are stored
	 * as the start of the next day, so the label subtracts a day: an end of the 8th at 00:00 shows
	 * as the 7th.
	 */
	public final void refreshDateTimeLabels() {
		updateDateTimeButtons(beginDateButton, beginTimeButton, beginMillis);
		long rawEnd = event.hasRecurrence() ? beginMillis + DurationUtils.toMillis(event.duration)
				: endMillis;
		long labelEnd = event.allDay ? rawEnd - DateUtils.DAY_IN_MILLIS : rawEnd;
		updateDateTimeButtons(endDateButton, endTimeButton, labelEnd);
	}

	public final void hideLocationPick() {
		View locationPickBlock = findViewById(R.id.event_edit_location_pick);
		locationPickBlock.setVisibility(View.GONE);
	}

	/**
	 * Copies the description into event.description, then always saves an existing event and saves a
	 * new one only if it has a title or a description.
	 */
	public final void saveIfValid() {
		String description = descriptionView.getText();
		if (!description.equals(event.description)) {
			event.setDescription(description);
		}
		if (!isNew || !TextUtils.isEmpty(event.title)
				|| !TextUtils.isEmpty(event.description)) {
			saveEvent();
			setResult(RESULT_OK);
			Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * copyFormToEvent runs first so the stored begin and end, and the fields set from them, are
	 * current. The hasAttendeeData flag is set to whether any recipients are chosen; setupRecipients
	 * reads it to decide whether to look up stored recipients.
	 */
	public final void saveEvent() {
		copyFormToEvent();
		if (recipientsView != null) {
			recipientsView.checkCommitBeforeSave();
		}
		event.hasAttendeeData = recipientsView.getChosenRecipients().size() > 0;
		try {
			// Copies are inserted as new events. A loaded event is updated as a whole, from this
			// occurrence on, or for one instance, according to recurrenceChoice. isModified is
			// true for copies, and otherwise when the update left event.id different
			// from originalEvent's; in that case recipients are only added, not synced against
			// stored ones.
			boolean isModified = false;
			if (isCopying) {
				isModified = true;
				EventHelper.insertEvent(event);
			} else if (isNew) {
				EventHelper.insertEvent(event);
			} else if (recurrenceChoice == null) {
				EventHelper.updateEvent(event);
			} else {
				switch (recurrenceChoice) {
				case CHOICE_DELETE_ALL_EVENTS:
					EventHelper.updateEvent(event);
					isModified = originalEvent.id != event.id;
					break;
				case CHOICE_DELETE_FUTURE_EVENTS:
					EventHelper.updateFutureEvents(originalEvent, event);
					isModified = originalEvent.id != event.id;
					break;
				case CHOICE_DELETE_THIS_EVENT:
					EventHelper.updateSingleInstance(originalEvent, event);
					isModified = originalEvent.id != event.id;
					break;
				default:
					throw new IllegalStateException();
				}
			}
			remindersView.saveReminders (event, isModified);
			if (isModified) {
				// just add selected
				saveRecipients();
			} else {
				syncRecipients();
			}
		} catch (Throwable e) {
			// Any failure while saving is reported with a toast instead of ending the activity.
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds every chosen recipient under event.id without checking for existing ones.
	 */
	public final void saveRecipients() {
		Set<RecipientEntry> entrySet = recipientsView.getChosenRecipients();
        for (RecipientEntry entry : entrySet) {
            EventHelper.addRecipient(this, event.id,
                    entry.getDisplayName(), entry.getDestination());
        }
	}

	/**
	 * Selects the spinner row whose id matches event.timeZone; if no row matches, the selection
	 * stays as it was. All-day events hide the spinner, since their zone is UTC.
	 */
	public final void selectTimeZoneInSpinner() {
		if (!event.allDay) {
			int i = 0;
			for (DateTimeUtils.TimeZoneEntry entry : timeZones) {
				if (entry.id.equals(event.timeZone)) {
					timeZoneSpinner.setSelection(i);
					break;
				}
				i++;
			}
			timeZoneSpinner.setVisibility(View.VISIBLE);
		} else {
			timeZoneSpinner.setVisibility(View.GONE);
		}
	}

	public final void setTextOrEmpty(EditText edit, String text) {
		if (text == null) {
			text = "";
		}
		edit.setText(text);
	}

	/**
	 * Builds two lists. profileCalendars comes from the EXTRA_PROFILE_ID extra: all calendars for
	 * ALL_PROFILES_ID, the profile's calendar ids, or the selected calendars when no profile is
	 * found, which includes -1 when the extra is absent. calendars holds every writable calendar,
	 * and only that list is offered in the spinner.
	 */
	public final void setupCalendarSpinner() {
		Intent intent = getIntent();
		int profileId = intent.getIntExtra(EXTRA_PROFILE_ID, -1);
		if (profileId == ALL_PROFILES_ID) {
			for (ru.elvoro.organizer.model.Calendar c : EventHelper.getCalendars()) {
				profileCalendars.add(c);
			}
		} else {
			DrawerUpdater prof = PreferenceHelper.getProfile(profileId);
			if (prof == null) {
				profileCalendars.addAll(PreferenceHelper
						.getSelectedCalendars());
			} else {
				for (Long calId : prof.calendarIds) {
					profileCalendars.add(EventHelper.getCalendar(calId.longValue()));
				}
			}
		}
		for (ru.elvoro.organizer.model.Calendar calendar : EventHelper.getCalendars()) {
			if (calendar == null || !calendar.isWritable()) {
				continue;
			}
			calendars.add(calendar);
		}
		sortCalendars();
		calendarSpinner.setAdapter(new CalendarSpinnerAdapter());
		// Selects the event's calendar, else the default calendar. If neither is in the list, the
		// spinner keeps its initial position.
		int i = 0;
		boolean found = false;
		for (ru.elvoro.organizer.model.Calendar calendar : calendars) {
			if (calendar.calendarId == event.calendarId) {
				found = true;
				break;
			}
			i++;
		}
		if (found) {
			calendarSpinner.setSelection(i);
		} else {
			// select default calendar
			Long defaultCalendarId = EventHelper.getDefaultCalendarId();
			if (defaultCalendarId != null) {
				i = 0;
				for (ru.elvoro.organizer.model.Calendar c : calendars) {
					if (c.calendarId == defaultCalendarId.longValue()) {
						calendarSpinner.setSelection(i);
						break;
					}
					i++;
				}
			}
		}
		calendarSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (calendarSpinnerReady) {
							calendarSpinnerReady = false;
							return;
						}
						ru.elvoro.organizer.model.Calendar calendar = calendars.get(position);
						event.setCalendarId(calendar.calendarId);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// An existing event cannot move to another calendar unless it is being copied.
		calendarSpinner.setEnabled(isNew || isCopying);
	}

	/**
	 * colorIndex starts from event.color. The listener receives the picked value as position and
	 * compares it with the option colour values. The calendar's own colour clears event.colorKey,
	 * any other value sets colorKey to the matching option's key, and a value matching no option
	 * leaves colorKey as it was.
	 */
	public final void setupColorPicker() {
		colorIndex = event.color;
		colorOptions = EventHelper.getEventColors(this);
		final ru.elvoro.organizer.model.Calendar calendar = EventHelper.getCalendar(event.calendarId);
		if (colorOptions.size() == 0 || calendar == null) {
			colorContainer.setVisibility(View.GONE);
		} else {
			ColorUtils.applyColorToView(colorDot, event.color, false);
			final ColorPickerDialog.ColorSelectListener colorListener = new ColorPickerDialog.ColorSelectListener() {
				@Override
				public void onColorSelected(int position, String notificationKey) {
					colorIndex = position;
					ColorUtils.applyColorToView(colorDot, position, false);
					if (position != calendar.color) {
						for (EventHelper.ColorEntry option : colorOptions) {
							if (option.color == position) {
								event.colorKey = option.key;
								break;
							}
						}
					} else {
						event.colorKey = null;
					}
				}
			};
			colorContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The option colours are passed to the dialog in list order, with the calendar
					// colour as the default and colorIndex selected.
					final int[] colors = new int[colorOptions.size()];
					for (int i = 0; i < colorOptions.size(); i++) {
						colors[i] = colorOptions.get(i).color;
					}
					ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(EventEditActivity.this);
					builder.selectedColor = colorIndex;
					builder.colorChoices = colors;
					builder.listener = colorListener;
					builder.defaultColor = calendar.color;
					builder.show();
				}
			});
		}
	}

	/**
	 * Wall-clock hours used when a time must be made up: the begin in newIntent, and
	 * turning all-day off with no saved times.
	 */
	public static final int DEFAULT_START_HOUR = 12;
	public static final int DEFAULT_END_HOUR = 13;

	/**
	 * Ids passed to showDatePicker and showTimePicker; any other id makes them return without
	 * showing a dialog.
	 */
	public static final int PICKER_BEGIN_DATE = 0;
	public static final int PICKER_END_DATE = 1;
	public static final int PICKER_BEGIN_TIME = 2;
	public static final int PICKER_END_TIME = 3;

	/**
	 * Shows the date picker dialog.
	 */
	public final void showDatePicker(int pickerId) {
		long selectedMillis = 0;
		DatePickerDialog.OnDateSetListener listener = null;
		switch (pickerId) {
		case PICKER_BEGIN_DATE:
			selectedMillis = beginMillis;
			listener = onBeginDateSetListener;
			break;
		case PICKER_END_DATE:
			// An all-day end is stored one day past the last day, so the picker opens on the last
			// day; onEndDateSetListener adds the day back.
			selectedMillis = event.hasRecurrence() ? beginMillis + DurationUtils.toMillis(event.duration)
					: endMillis;
			if (event.allDay) {
				selectedMillis -= DateUtils.DAY_IN_MILLIS;
			}
			listener = onEndDateSetListener;
			break;
		default:
			return;
		}
		// Year, month and day are read in the event's zone, so the picker opens on the same date
		// the labels show.
		final Calendar calendar = (GregorianCalendar) GregorianCalendar
				.getInstance(TimeZones.toTimeZone(event.timeZone));
		calendar.setTimeInMillis(selectedMillis);
		DatePickerDialog dlg = DialogFactory.Companion.createDatePicker(this,
				listener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dlg.show();
	}

	/**
	 * Shows the time picker dialog.
	 */
	public final void showTimePicker(int pickerId) {
		long selectedMillis = 0;
		TimePickerDialog.OnTimeSetListener listener = null;
		switch (pickerId) {
		case PICKER_BEGIN_TIME:
			selectedMillis = beginMillis;
			listener = onBeginTimeSetListener;
			break;
		case PICKER_END_TIME:
			selectedMillis = event.hasRecurrence() ? beginMillis + DurationUtils.toMillis(event.duration)
					: endMillis;
			listener = onEndTimeSetListener;
			break;
		default:
			return;
		}
		Calendar calendar = Calendar.getInstance(TimeZones
				.toTimeZone(event.timeZone));
		calendar.setTimeInMillis(selectedMillis);
		TimePickerDialog dlg = DialogFactory.Companion.createTimePicker(this,
				listener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		dlg.show();
	}

	/**
	 * Installs the email recipient adapter only once. Then, if event.hasAttendeeData says recipients
	 * exist, it loads them and adds a chip for each, except generated ones and the one whose
	 * address equals event.organizer, ignoring case.
	 */
	public final void setupRecipients() {
		if (recipientsView.getAdapter() == null) {
			recipientsView.setTokenizer(new Rfc822Tokenizer());
			recipientsView.setMaxLines(30);

			final BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_EMAIL, this) {};
			recipientsView.setAdapter(adapter);
			if (!event.hasAttendeeData) {
				return;
			}
			List<Recipient> recipients = EventHelper.getAttendees(this,
					event.id);
			final ArrayList<RecipientCandidate> candidates = new ArrayList<>();
			for (Recipient recipient : recipients) {
				if (recipient.isGenerated() || recipient.address.equalsIgnoreCase(event.organizer)) {
					continue;
				}
				RecipientEntry entry = RecipientEntry.constructGeneratedEntry(recipient.displayName, recipient.address, true);
				recipientsView.addRecipient(entry, true);
				// Recipients without an entry are queued as lookup candidates that share the
				// chip's entry.
				if (recipient.entry == null) {
					recipient.entry = RecipientEntry.constructGeneratedEntry(recipient.displayName, recipient.address, true);
					candidates.add(new RecipientCandidate(recipient.displayName, recipient.address, entry));
				}
			}
			// When RecipientLookupTask finishes, all chips are removed and only the candidates'
			// entries are added back.
			if (candidates.size() > 0) {
				RecipientLookupTask lookupTask = new RecipientLookupTask(this, adapter,
						candidates, new RecipientLookupTask.Callback() {
					@Override
					public void onLookupDone() {
						recipientsView.removeAllRecipients(false);
						for (RecipientCandidate candidate : candidates) {
							recipientsView.addRecipient(candidate.entry, true);
						}
					}
				});
				lookupTask.execute();
			}
		}
	}

	/**
	 * The first pass removes stored non-generated recipients whose address, ignoring case, matches
	 * no chosen chip. i advances only when an item is kept, because remove shifts later items
	 * down. The second pass adds chosen chips that are missing from what remains. Stored {a, b}
	 * with chosen {b, c} removes a and adds c. When nothing is stored, every chosen chip is
	 * added.
	 */
	public final void syncRecipients() {
		Set<RecipientEntry> chosenEntrySet = recipientsView.getChosenRecipients();
		List<Recipient> recipients = EventHelper.getAttendees(this,
				event.id);
		for (int i = 0; i < recipients.size();) {
			Recipient recipient = recipients.get(i);
			if (recipient.isGenerated()) {
				i++;
				continue;
			}
			boolean exists = false;
			for (RecipientEntry alternative : chosenEntrySet) {
				if (recipient.address.equalsIgnoreCase(alternative.getDestination())) {
					exists = true;
					i++;
					break;
				}
			}
			if (!exists) {
				EventHelper.removeRecipient(this, recipient.id);
				recipients.remove(i);
			}
		}
		for (RecipientEntry alternative : chosenEntrySet) {
			boolean exists = false;
            for (Recipient recipient : recipients) {
                if (recipient.address.equalsIgnoreCase(alternative.getDestination())) {
                    exists = true;
                    break;
                }
            }
			if (!exists) {
				EventHelper.addRecipient(this, event.id,
						alternative.getDisplayName(),
						alternative.getDestination());
			}
		}
	}

	public final void showDeleteChoiceDialog(boolean isCopy) {
		// Nothing is asked for a non-recurring event or when a scope is already set; a
		// RRULE_EVENT_TYPE extra sets the scope without a dialog.
		if (event.rrule == null || recurrenceChoice != null) {
			return;
		}
		Intent intent = getIntent();
		int typeId = intent.getIntExtra(RRULE_EVENT_TYPE, -1);
		if (typeId != -1) {
			setRecurrenceType(typeId);
			return;
		}
		deleteChoices = new ArrayList<>();
		ArrayList<String> choices = new ArrayList<>();
		// The this-event item is offered only for recurring instances, so item indexes are mapped
		// through deleteChoices and not used as CHOICE_ values.
		if (EventHelper.isRecurringInstance(event)) {
			choices.add(getString(R.string.menu_delete_this_event));
			deleteChoices.add(CHOICE_DELETE_THIS_EVENT);
		}
		choices.add(getString(R.string.menu_delete_this_and_future_events));
		deleteChoices.add(CHOICE_DELETE_FUTURE_EVENTS);
		choices.add(getString(R.string.menu_delete_all_events));
		deleteChoices.add(CHOICE_DELETE_ALL_EVENTS);

		String[] itemsArray = new String[choices.size()];
		choices.toArray(itemsArray);

		int titleId = isCopy ? R.string.dialog_label_copying : R.string.eventedit_actionbar_title;
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleId)
				.setItems(itemsArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applyRepeatChoiceAndRefresh(deleteChoices.get(which));
					}
				}).setNegativeButton(R.string.discard_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Discarding or cancelling the scope question closes the editor without
						// saving.
						finishAndRemoveTask();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finishAndRemoveTask();
					}
				}).create();
		dialog.show();
	}

	public final void setupTimeZoneSpinner() {
		// The list is built with the event's zone passed in, and the selection is applied before
		// the listener is attached.
		timeZones = DateTimeUtils.getTimeZonesIncluding(this, event.timeZone);
		ArrayAdapter<DateTimeUtils.TimeZoneEntry> timeAdapter = new ArrayAdapter<>(
				this, R.layout.simple_spinner_item, timeZones);
		timeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		timeZoneSpinner.setAdapter(timeAdapter);
		selectTimeZoneInSpinner();
		timeZoneSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The skipped first callback is the one the spinner delivers for its
						// initial selection; later callbacks re-time the event through
						// applyTimeZoneToEvent.
						if (timeZoneSpinnerReady) {
							timeZoneSpinnerReady = false;
							return;
						}
						DateTimeUtils.TimeZoneEntry timeZone = timeZones
								.get(position);
						applyTimeZoneToEvent(timeZone.id);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	public final void setRecurrenceType(int type) {
		recurrenceChoice = type;
	}

	// Profile calendars first, then by account name, then by title.
	public final void sortCalendars() {
		// A calendar in profileCalendars sorts before one that is not. Ties compare account names
		// when both calendars have one, then titles. Membership uses Iterables.contains, which
		// depends on the calendars' equals.
		Collections.sort(calendars, new Comparator<ru.elvoro.organizer.model.Calendar>() {
			@Override
			public int compare(ru.elvoro.organizer.model.Calendar c1,
					ru.elvoro.organizer.model.Calendar c2) {
				boolean inc1 = Iterables.contains(profileCalendars, c1);
				boolean inc2 = Iterables.contains(profileCalendars, c2);
				int val = inc1 == inc2 ? 0 : inc1 ? -1 : 1;
				if (val == 0 && c1.accountName != null && c2.accountName != null) {
					val = c1.accountName.compareTo(c2.accountName);
				}
				if (val == 0) {
					val = c1.title.compareTo(c2.title);
				}
				return val;
			}
		});
	}

	/**
	 * All-day rows hide the time button and spell the weekday out in full (EEEE) instead of short
	 * (EE). Both the weekday and the date are formatted in the event's zone, giving the weekday,
	 * the comma string, a space, then the locale date.
	 */
	public final void updateDateTimeButtons(Button buttonDate, Button buttonTime,
			Long dateTime) {
		TimeZone timeZone = TimeZones.toTimeZone(event.timeZone);
		String dayOfWeekFormatString = "EE";
		if (event.allDay) {
			buttonTime.setVisibility(View.GONE);
			dayOfWeekFormatString = "EEEE";
		} else {
			DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
			df.setTimeZone(timeZone);
			buttonTime.setText(df.format(dateTime));
			buttonTime.setVisibility(View.VISIBLE);
		}
		DateFormat dayOfWeekFormat = new SimpleDateFormat(dayOfWeekFormatString);
		dayOfWeekFormat.setTimeZone(timeZone);
		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(this);
		dateFormat.setTimeZone(timeZone);

		buttonDate.setText(String.format("%s%s %s",
				dayOfWeekFormat.format(new Date(dateTime)),
				getString(R.string.comma),
				dateFormat.format(new Date(dateTime))));
	}

	/**
	 * Adapter over the calendars list. Rows of profile calendars are bright only while the spinner
	 * is editable (new or copying); all other rows are always dim.
	 */
	public class CalendarSpinnerAdapter extends BaseAdapter implements
			SpinnerAdapter {
		public final View createItemView(int position, View convertView,
				ViewGroup parent, int layout) {
			View view = convertView;
			// Reuses convertView when one is given, else inflates the requested layout; the
			// layout's root view must be a TextView.
			if (view == null) {
				view = layoutInflater.inflate(layout, parent, false);
			}
			TextView tv = (TextView) view;
			if (tv == null) {
				return null;
			}
			ru.elvoro.organizer.model.Calendar calendar = calendars.get(position);
			tv.setText(TextFormatter.formatCalendarLabel(calendar.title,
					calendar.accountName, ThemeColors.forCurrentTheme().dimForegroundDisabledHoloColor));
			int color;
			if (profileCalendars.contains(calendar)) {
				if (isNew || isCopying) {
					color = ThemeColors.forCurrentTheme().brightForegroundHoloColor;
				} else {
					color = ThemeColors.forCurrentTheme().dimForegroundDisabledHoloColor;
				}
			} else {
				color = ThemeColors.forCurrentTheme().dimForegroundDisabledHoloColor;
			}
			tv.setTextColor(color);
			return view;
		}

		@Override
		public int getCount() {
			return calendars.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
									ViewGroup parent) {
			return createItemView(position, convertView, parent,
					R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public Object getItem(int position) {
			return calendars.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions; the selection listener reads calendars.get(position) instead of
			// the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent,
					R.layout.simple_spinner_item);
		}
	}
}
