/*
 * Binds rows of an alert cursor to list items, turning each row into a CalendarEvent that is
 * loaded once and cached by event id until the cursor changes. Each item shows the event against
 * today's date with its extended section visible, a note editor that saves changes back through
 * EventHelper, and the click, dismiss and snooze listeners given at construction.
 */
package app.events;

import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import java.util.Calendar;

import agenda.CalendarEvent;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.EventView;

public class EventCursorAdapter extends ResourceCursorAdapter {
    public final LongSparseArray<CalendarEvent> eventCache = new LongSparseArray<>();
    public final View.OnClickListener itemClickListener;
    public final View.OnClickListener dismissListener;
    public final View.OnClickListener snoozeListener;

    public EventCursorAdapter(Context context, int layout, View.OnClickListener itemClickListener, View.OnClickListener dismissListener, View.OnClickListener snoozeListener) {
        // Starts with no cursor and no auto-requery; rows arrive later through changeCursor.
        super(context, layout, null, false);
        this.itemClickListener = itemClickListener;
        this.dismissListener = dismissListener;
        this.snoozeListener = snoozeListener;
    }

    public final void bindEvent(View view, CalendarEvent event) {
        // Views are recycled, so the tag records which event a view shows, and binding the same
        // cached object again skips all the work.
        if (view.getTag() == event) {
            return;
        }

        view.setTag(event);

        EventView eventView = view.findViewById(R.id.alert_item_eventview);
        final Calendar today =  DateTimeUtils.getTodayCalendar();
        eventView.setEvent(event,today.getTime());
        eventView.findViewById(R.id.event_view_extended).setVisibility(View.VISIBLE);
        eventView.setOnChangeNote(new NoteChangeListener(event));

        view.setOnClickListener(itemClickListener);
        eventView.setOnClickListener(itemClickListener);
        view.findViewById(R.id.alert_item_dismiss).setOnClickListener(dismissListener);
        view.findViewById(R.id.alert_item_snooze).setOnClickListener(snoozeListener);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // Column 6 holds the event id, and columns 4 and 5 are passed with it to loadEvent; if the
        // event cannot be loaded the view is left as it was and nothing is cached.
        long eventId = cursor.getLong(6);
        CalendarEvent event = eventCache.get(eventId, null);
        if (event == null) {
            event = EventHelper.loadEvent(eventId, cursor.getLong(4), cursor.getLong(5));
            if (event == null)
                return;
            eventCache.append(eventId, event);
        }

        bindEvent(view, event);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Cached events belong to the old cursor, so they are dropped after every swap.
        eventCache.clear();
    }

    public static class NoteChangeListener implements EventView.NoteChangeListener {
        public final CalendarEvent event;

        public NoteChangeListener(CalendarEvent event) {
            this.event = event;
        }

        @Override
        public void onNoteChanged(String newNote) {
            event.setDescription(newNote);
            EventHelper.updateEvent(event);
        }
    }
}
