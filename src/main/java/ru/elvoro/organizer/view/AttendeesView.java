package ru.elvoro.organizer.view;

import android.content.Context;
import android.provider.CalendarContract.Attendees;
import android.util.AttributeSet;

import agenda.CalendarEvent;
import agenda.Recipient;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.trial.R;

/**
 * The guests of an event on the event card, one line each: name or address, and the reply given.
 */
public class AttendeesView extends StylableTextView {
    private CalendarEvent event;

    public AttendeesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEvent(CalendarEvent event) {
        this.event = event;
    }

    public void refresh() {
        StringBuilder text = new StringBuilder();
        for (Recipient attendee : EventHelper.getAttendees(getContext(), event.getId())) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(attendee.displayName == null || attendee.displayName.isEmpty() ? attendee.address : attendee.displayName);
            int reply = attendee.status == Attendees.ATTENDEE_STATUS_ACCEPTED ? R.string.response_yes
                    : attendee.status == Attendees.ATTENDEE_STATUS_TENTATIVE ? R.string.response_maybe
                    : attendee.status == Attendees.ATTENDEE_STATUS_DECLINED ? R.string.response_no : 0;
            if (reply != 0) {
                text.append(" (").append(getContext().getString(reply)).append(')');
            }
        }
        setText(text);
    }
}
