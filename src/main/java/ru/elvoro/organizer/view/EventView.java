/*
 * Shows one calendar event as an agenda row or, when expanded, with its details. The constructor
 * reads the expanded and hideLeftColorLine attributes and inflates the event_view layout into
 * itself. onFinishInflate then looks up the child views and wires listeners, so both must run
 * before any binding. setEvent and bindEvent store the event and call updateViews, which fills
 * each child and toggles optional groups from the event, its calendar, reminders and attendees.
 * Click handlers read the event back from view tags, and touches on the title are forwarded to the
 * ItemHolder kept as this view's tag.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.IntentHelper;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PurchaseHelper;
import ru.elvoro.organizer.model.Calendar;
import agenda.CalendarEvent;
import agenda.ChecklistText;
import agenda.Recipient;
import agenda.RecurrenceRule;
import app.agenda.ItemHolder;
import app.time.Callback;
import app.ui.SwipeTouchListener;

/**
 * Вьюшка события
 */
public final class EventView extends LinearLayout {
    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EventView);
        // Both flags are final and are set here, before onFinishInflate reads them.
        expanded = a.getBoolean(R.styleable.EventView_expanded, false);
        hideLeftColorLine = a.getBoolean(R.styleable.EventView_isHideLeftColorLine, false);
        a.recycle();
        // Attaching event_view to this view lets onFinishInflate find its children with
        // findViewById.
        inflateLayout(context);
    }

    /**
     * Устанавливает для {@link EventView} данное событие и дату выборки
     */
    public void setEvent(CalendarEvent event, Date eventsInterval) {
        this.event = event;
        updateViews(eventsInterval);
        // Runs after updateViews and overwrites the time text with the display format. The
        // visibility chosen by updateViews stays, so a hidden time view remains hidden.
        timeView.setText(event.formatDisplayTime(context));
        beginTimeView.setEvent(event, eventsInterval.getTime());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeView = (StylableTextView) findViewById(R.id.event_view_time);
        beginTimeView = (BeginTimeView) findViewById(R.id.event_view_begin_time);
        titleView = (StylableTextView) findViewById(R.id.event_view_title);
        calendarColorLine = findViewById(R.id.event_view_calendar_color_line);
        //location, alarms
        alarmIcon = (StylableImageView) findViewById(R.id.event_view_alarm_small_icon);
        repeatIcon = (StylableImageView) findViewById(R.id.event_view_repeat_small_icon);
        rruleView = (StylableTextView) findViewById(R.id.event_view_rrule);
        rruleGroup = findViewById(R.id.event_view_rrule_group);
        subtasksView = (SubtasksInfoView) findViewById(R.id.event_view_description);
        shortDescriptionView = (StylableTextView) findViewById(R.id.event_view_short_description);
        calendarGroup = findViewById(R.id.event_view_calendar_group);
        calendarNameView = (StylableTextView) findViewById(R.id.event_view_calendar_name);
        locationView = (StylableTextView) findViewById(R.id.event_view_location);
        locationGroup = findViewById(R.id.event_view_location_group);
        lockIcon = (StylableImageView) findViewById(R.id.event_view_lock_small_icon);
        // The location group carries the event as its tag, set in updateViews, and the static geo
        // listener reads it from there.
        locationGroup.setOnClickListener(geoClickListener);
        titleView.setAutoLinkMask(OrganizerApplication.getPatchLevel());
        titleView.setOnTouchListener(touchListener);
        // Note edits in the subtasks view are passed on only while a NoteChangeListener is set;
        // otherwise they are dropped.
        subtasksView.setOnChangeNote(new SubtasksInfoView.OnChangeNoteListener() {
            @Override
            public void onChangeNote(String note) {
                if (noteChangeListener != null) {
                    noteChangeListener.onNoteChanged(note);
                }
            }
        });
        attendeesEmailView = (StylableTextView) findViewById(R.id.attendees_email_guests);
        attendeesEmailView.setOnClickListener(quickResponseListener);
        attendeesView = (AttendeesView) findViewById(R.id.event_view_attendees);
        attendeesGroup = findViewById(R.id.event_view_attendees_group);
        // When the guests feature is not in demo mode, tapping the attendees group opens the
        // purchase screen.
        if (!FeatureChecker.isDemo(getContext().getResources().getInteger(R.integer.feature_guests))) {
            attendeesGroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseHelper.openPurchase(getContext());
                }
            });
        }
        extendedView = findViewById(R.id.event_view_extended);
        // The extended section is shown only because of the expanded attribute; updateViews later
        // checks its visibility to decide whether to load attendees.
        if (expanded) {
            extendedView.setVisibility(VISIBLE);
            titleView.setSingleLine(false);
        }
        if (hideLeftColorLine) {
            calendarColorLine.setVisibility(GONE);
        }
    }

    private NoteChangeListener noteChangeListener;

    public void setOnChangeNote(NoteChangeListener noteChangeListener) {
        this.noteChangeListener = noteChangeListener;
    }

    /**
     * Delegate tag to sub views
     */
    @Override
    public void setTag(Object tag) {
        // subtasksView is assigned in onFinishInflate, so this must not be called before inflation
        // finishes; the subtasks view receives the same tag.
        super.setTag(tag);
        subtasksView.setTag(tag);
    }

    private final boolean expanded;
    private final boolean hideLeftColorLine;

    /**
     * Inflating with attachToRoot true adds the layout's views as children of this view and
     * returns this view, so the result is not needed.
     */
    private void inflateLayout(Context context) {
        final String inflater = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        final int layout = R.layout.event_view;
        final ViewGroup root = this;
        final boolean attachToRoot = true;
        li.inflate(layout, root, attachToRoot);
    }

    private View.OnClickListener quickResponseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the event set in updateViews; an untagged view, or an event whose guests
            // can't be emailed, does nothing.
            final CalendarEvent event = (CalendarEvent) v.getTag();
            if (event == null) {
                return;
            }
            if (!event.canEmailGuests()) {
                return;
            }
            List<CharSequence> choiceList = new ArrayList<>();
            Collections.addAll(choiceList, v.getResources().getStringArray(R.array.quick_response_defaults));
            // The custom-message entry is always last, and the selection handler relies on that.
            choiceList.add(v.getResources().getString(R.string.quick_response_custom_msg));
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(R.string.quick_response_dialog_title)
                    .setItems(choiceList.toArray(new CharSequence[choiceList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // e-mail the guests, except the calendar's own account
                            Calendar calendar = EventHelper.getCalendar(event.getCalendarId());
                            if (calendar == null) {
                                return;
                            }
                            final String accountName = calendar.getAccountName();
                            if (!event.canEmailGuests()) {
                                return;
                            }
                            StringBuilder emails = new StringBuilder();
                            for (Recipient att : EventHelper.getAttendees(getContext(), event.getId())) {
                                String guestEmail = att.address;
                                if (!guestEmail.equalsIgnoreCase(accountName) && !guestEmail.endsWith("@group.calendar.google.com")) {
                                    if (emails.length() != 0) {
                                        emails.append(",");
                                    }
                                    emails.append(guestEmail);
                                }
                            }
                            String title = "Re: " + event.getTitle();
                            CharSequence content = "";
                            // Any preset fills the body, while the last, custom entry leaves it
                            // empty. With three presets the list has four items, so which = 3
                            // sends an empty body.
                            if (which < choiceList.size() - 1) {
                                content = choiceList.get(which);
                            }
                            IntentHelper.sendEmail(OrganizerApplication.getContext(), emails.toString(), title, content);
                        }
                    });
            builder.show();
        }
    };


    private StylableTextView timeView;
    private BeginTimeView beginTimeView;
    private StylableTextView titleView;
    private StylableTextView rruleView;
    private StylableTextView shortDescriptionView;
    private SubtasksInfoView subtasksView;
    private StylableTextView attendeesEmailView;
    private StylableImageView repeatIcon, lockIcon;
    private StylableImageView alarmIcon;
    private View rruleGroup;
    private View calendarColorLine;
    private View calendarGroup;
    private StylableTextView calendarNameView;
    private Context context;
    private CalendarEvent event;
    private View locationGroup;
    private StylableTextView locationView;
    private AttendeesView attendeesView;
    private View attendeesGroup;
    private View extendedView;

    /**
     * Устанавливает событие и обновляет представление для указанной даты
     */
    public void bindEvent(CalendarEvent event, Date eventsInterval) {
        this.event = event;
        updateViews(eventsInterval);
    }

    private void updateViews(Date eventsInterval) {
        final Callback<Date> nextDayMark = new Callback<>(null);
        final String time = event.formatTimeRange(context, eventsInterval.getTime(), nextDayMark);
        // A null result from formatTimeRange hides the time view.
        if (time != null) {
            timeView.setVisibility(VISIBLE);
            timeView.setText(time);
        } else {
            timeView.setVisibility(GONE);
        }
        beginTimeView.setEvent(event, eventsInterval.getTime());
        titleView.setText(event.getTitle());
        calendarColorLine.setBackgroundColor(event.getColor());

        // If the calendar can't be found, the calendar group keeps whatever visibility and text it
        // had before.
        Calendar calendar = EventHelper.getCalendar(event.getCalendarId());
        if (calendar != null) {
            final String name = calendar.getTitle();
            setOptionalText(calendarNameView, name, calendarGroup);
        }
        String text = event.getDescription();
        subtasksView.setText(text);
        setOptionalText(locationView, event.getLocation(), locationGroup);
        locationGroup.setTag(event);
        String value = event.getRrule();
        // The repeat rule is parsed and turned into readable text only when present; without it,
        // setOptionalText hides the rule group.
        String timeToDo = value != null ? RecurrenceRule.getDescription(getContext(), RecurrenceRule.parse(getContext(), value, true)) : null;
        setOptionalText(rruleView, timeToDo, rruleGroup);
        // Compact indicators (the repeat icon, the description summary and the alarm icon) appear
        // only when the view is not expanded.
        if (!expanded && value != null) {
            repeatIcon.setVisibility(VISIBLE);
        } else {
            repeatIcon.setVisibility(GONE);
        }
        if (expanded || Strings.isNullOrEmpty(text)) {
            shortDescriptionView.setVisibility(GONE);
        } else {
            shortDescriptionView.setVisibility(VISIBLE);
            shortDescriptionView.setText(ChecklistText.summarize(getContext(), text));
        }
        if (!expanded && EventHelper.hasReminders(event.getId())) {
            alarmIcon.setVisibility(VISIBLE);
        } else {
            alarmIcon.setVisibility(GONE);
        }
        // The lock marks events the user can neither edit nor organize.
        if (event.isEditable() || event.isOrganizer()) {
            lockIcon.setVisibility(GONE);
        } else {
            lockIcon.setVisibility(VISIBLE);
        }
        attendeesEmailView.setTag(event);
        boolean showAttendees = false;
        // Attendees are fetched only while the extended section is visible; in compact rows the
        // group is always hidden.
        if (extendedView.getVisibility() == VISIBLE) {
            attendeesView.setEvent(event);
            List<Recipient> attendees = EventHelper.getAttendees(getContext(), event.getId());
            for (Recipient att : attendees) {
                // The group is shown as soon as one attendee passes. A list with two or more
                // entries always shows it, a single entry shows it unless its kind is 2, and an
                // empty list leaves it hidden.
                if (att.kind == 2 && attendees.size() <= 1) {
                    continue;
                }
                showAttendees = true;
                break;
            }
            if (showAttendees) {
                attendeesGroup.setVisibility(VISIBLE);
                attendeesView.refresh();
            }
        }
        if (!showAttendees) {
            attendeesGroup.setVisibility(GONE);
        }
    }

    private void setOptionalText(StylableTextView groupTextView, String value, View groupView) {
        // Null, empty and whitespace-only values hide the whole group; any other value shows the
        // group and fills the text.
        if (value == null || value.trim().equals("")) {
            groupView.setVisibility(GONE);
        } else {
            groupView.setVisibility(VISIBLE);
            groupTextView.setText(value);
        }
    }

    /**
     * Static, because it uses only the clicked view's tag and context.
     */
    private static final View.OnClickListener geoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final CalendarEvent event = (CalendarEvent) view.getTag();
            if (event == null) {
                return;
            }
            // The location text is URI-encoded into the q parameter of a geo URI.
            String uriString = "geo:0,0?q=" + Uri.encode(event.getLocation());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
            PackageManager packageManager = view.getContext().getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Try to find a geo app
            if (list.size() == 0) {
                Toast.makeText(view.getContext(), R.string.eventview_geo_client_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            view.getContext().startActivity(intent);
        }
    };
    /**
     * Created in a field initializer, which runs after super(), so getContext() is already set.
     */
    private SwipeTouchListener touchListener = new SwipeTouchListener(getContext()) {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The swipe listener sees every event, but its result is ignored. The outcome comes
            // from the tag's helper, which receives this whole view rather than the title.
            super.onTouch(v, event);
            // The tag must be an ItemHolder or null; any other tag type makes this cast throw.
            ItemHolder itemListener = (ItemHolder) EventView.this.getTag();
            if (itemListener != null) {
                View.OnTouchListener onTouchListener = itemListener.getHelper();
                return onTouchListener.onTouch(EventView.this, event);
            }
            return false;
        }
    };

    /**
     * Receives the note text edited in the subtasks view.
     */
    public interface NoteChangeListener {
        void onNoteChanged(String note);
    }
}
