/*
 * Binds a calendar event row and, for recurring events, a delete-scope selector. bind sets the
 * EventView from the line's event and date, then updateItem turns on the inherited touch helper
 * only when the event's calendar is writable and configures deleteOptions. The selector's position
 * is translated into a delete state stored on the line. openInfo launches EventInfoActivity for
 * the event.
 */
package app.agenda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import agenda.CalendarEvent;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ComboSeekBar.ComboSeekBar;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.EventView;

public final class AgendaEventHolder extends TaskViewHolderBase {
    public EventView eventView;
    public View eventLine;
    public ComboSeekBar deleteOptions;

    public AgendaEventHolder(LineItem item, View view) {
        super(item, view);
    }

    @Override
    public void bind(Context context) {
        super.bind(context);
        AgendaEventLine line = getEventLine();
        eventView.setEvent(line.getEvent(), line.getDate());
        updateItem(context, line);
    }

    @Override
    public void updateItem(Context context, LineItem item) {
        super.updateItem(context, item);
        AgendaEventLine line = (AgendaEventLine) item;
        CalendarEvent savedEvent = line.getEvent();
        // Read-only calendars get no touch listener on the row, which matches canDelete refusing
        // them.
        boolean isVisible = savedEvent.isCalendarWritable();
        if (isVisible) {
            eventLine.setOnTouchListener(helper);
        } else {
            eventLine.setOnTouchListener(null);
        }
        if (savedEvent.hasRecurrence()) {
            deleteOptions.setVisibility(View.VISIBLE);
            // Uses this.item rather than the item argument; the two are the same line when this
            // runs from bind.
            final boolean showAllOptions = EventHelper.isRecurringInstance(((AgendaEventLine) this.item).getEvent());
            if (showAllOptions) {
                // Extended list: position 0 maps to DELETE_NONE, 1 to DELETE_CONFIRMED and 2 to
                // DELETE_PENDING. The line starts at DELETE_NONE to match selection 0.
                deleteOptions.setAdapter(getExtendedDeleteOptions(context));
                deleteOptions.setSelection(0);
                line.setDeleteState(0);
            } else {
                // Basic list: position 0 maps to DELETE_CONFIRMED and 1 to DELETE_PENDING, so the
                // line starts at DELETE_CONFIRMED to match selection 0.
                deleteOptions.setAdapter(getBasicDeleteOptions(context));
                deleteOptions.setSelection(0);
                line.setDeleteState(DELETE_CONFIRMED);
            }
            // Each update installs a new listener that captures this line and the current option
            // set. A position outside the mapped cases leaves DELETE_NONE; for example, tapping
            // position 1 in the basic list stores DELETE_PENDING (1) on the line.
            deleteOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    int state = DELETE_NONE;
                    if (showAllOptions) {
                        switch (position) {
                            case 0:
                                state = DELETE_NONE;
                                break;
                            case 1:
                                state = DELETE_CONFIRMED;
                                break;
                            case 2:
                                state = DELETE_PENDING;
                                break;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                state = DELETE_CONFIRMED;
                                break;
                            case 1:
                                state = DELETE_PENDING;
                                break;
                        }
                    }
                    line.setDeleteState(state);
                }
            });
        } else {
            // Non-recurring events hide the selector completely, and the line's delete state is
            // left unchanged.
            deleteOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public void initViews(View mainView) {
        super.initViews(mainView);
        // Views are looked up once for each inflated layout; bind and updateItem depend on these
        // fields being set.
        deleteOptions = (ComboSeekBar) mainView.findViewById(R.id.agenda_delete_event_options);
        eventLine = mainView.findViewById(R.id.agenda_event_line);
        eventView = (EventView) mainView.findViewById(R.id.event_view);
        eventView.setTag(this);
        eventView.setOnClickListener(clickListener);
        eventView.setOnTouchListener(helper);
    }

    @Override
    public void openInfo() {
        Bundle bundles = EventInfoActivity.buildExtras(((AgendaEventLine) item).getEvent(), null);
        Intent intent = new Intent(context, EventInfoActivity.class);
        intent.putExtras(bundles);
        context.startActivity(intent);
    }

    @Override
    public boolean canDelete() {
        return ((AgendaEventLine) item).getEvent().isCalendarWritable();
    }

    public final AgendaEventLine getEventLine() {
        return (AgendaEventLine) this.item;
    }
}
