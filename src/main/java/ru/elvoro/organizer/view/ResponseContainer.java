/*
 * Shows and edits the current user's reply to an event invitation with yes, maybe and no radio
 * buttons. setStatus finds the attendee whose address matches the calendar's owner account,
 * ignoring case, and checks the matching button. Later radio changes write the chosen status
 * straight into that attendee object. checkedId remembers the button checked at load, which
 * isResponseChanged compares against.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.provider.CalendarContract.Attendees;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import java.util.List;

import agenda.CalendarEvent;
import agenda.Recipient;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;

public class ResponseContainer extends LinearLayout {
    /**
     * Stays null when the event has no attendee data, the calendar is unknown, or no attendee
     * matches the owner account.
     */
    public Recipient attendee = null;

    public RadioGroup responseGroup;
    /**
     * The button id checked at load, or -1 when none was.
     */
    public int checkedId = -1;

    public ResponseContainer(Context context) {
        this(context, null);
    }

    public ResponseContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResponseContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.response_container, this, true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        responseGroup = (RadioGroup) findViewById(R.id.response_value);
        responseGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (attendee == null) {
                    return;
                }
                // Any other id, including -1 when the group is cleared, maps to
                // ATTENDEE_STATUS_NONE.
                if (checkedId == R.id.response_yes) {
                    attendee.status = Attendees.ATTENDEE_STATUS_ACCEPTED;
                } else if (checkedId == R.id.response_maybe) {
                    attendee.status = Attendees.ATTENDEE_STATUS_TENTATIVE;
                } else if (checkedId == R.id.response_no) {
                    attendee.status = Attendees.ATTENDEE_STATUS_DECLINED;
                } else {
                    attendee.status = Attendees.ATTENDEE_STATUS_NONE;
                }
            }
        });
    }

    /**
     * Only the first matching address is used. Statuses other than accepted, tentative and
     * declined leave checkedId at -1.
     */
    public void setStatus(CalendarEvent event) {
        attendee = null;
        checkedId = -1;
        if (event.hasAttendeeData) {
            Calendar calendar = EventHelper.getCalendar(event.calendarId);
            if (calendar != null) {
                String username = calendar.ownerAccount;
                List<Recipient> attendees = EventHelper.getAttendees(getContext(), event.id);
                for (Recipient attendee : attendees) {
                    if (attendee.address.equalsIgnoreCase(username)) {
                        this.attendee = attendee;
                        switch (attendee.status) {
                            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                                checkedId = R.id.response_yes;
                                break;
                            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                                checkedId = R.id.response_maybe;
                                break;
                            case Attendees.ATTENDEE_STATUS_DECLINED:
                                checkedId = R.id.response_no;
                                break;
                        }
                        break;
                    }
                }
            }
        }
        // Runs even when no attendee was found, which clears any earlier selection. check also
        // notifies the listener above when the checked id changes.
        responseGroup.check(checkedId);
    }

    /**
     * For example, loaded as maybe and then switched to no gives true; switching back to maybe
     * gives false again.
     */
    public boolean isResponseChanged() {
        return attendee != null && checkedId != responseGroup.getCheckedRadioButtonId();
    }

    public @Nullable
    Recipient getAttendee() {
        return attendee;
    }
}
