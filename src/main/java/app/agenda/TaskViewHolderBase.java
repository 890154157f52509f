package app.agenda;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import ru.elvoro.organizer.trial.R;

/**
 * The base of the agenda rows that open a card (events, tasks, birthdays): a click opens the
 * item's info, and it offers the labels of the ways a repeating item can be deleted.
 */
public abstract class TaskViewHolderBase extends ItemHolder {
    public static final int DELETE_NONE = LineItem.DELETE_NONE;
    public static final int DELETE_PENDING = LineItem.DELETE_PENDING;
    public static final int DELETE_CONFIRMED = LineItem.DELETE_CONFIRMED;

    public TaskViewHolderBase(LineItem item, View view) {
        super(item, view);
    }

    public TaskViewHolderBase(LineItem item, View view, int ignored) {
        super(item, view);
    }

    @Override
    public void bind(Context context) {
    }

    @Override
    public void onItemClick() {
        openInfo();
    }

    public void openInfo() {
    }

    public boolean canDelete() {
        return true;
    }

    public boolean isIncomplete() {
        return false;
    }

    /** Only this one, this one and the following ones, or the whole series. */
    public List<String> getExtendedDeleteOptions(Context context) {
        return Arrays.asList(context.getString(R.string.menu_delete_this_event), context.getString(R.string.menu_delete_this_and_future_events),
                context.getString(R.string.menu_delete_all_events));
    }

    public List<String> getBasicDeleteOptions(Context context) {
        return Arrays.asList(context.getString(R.string.menu_delete_this_and_future_events), context.getString(R.string.menu_delete_all_events));
    }

    /** A repeating task: only this one, or the whole series. */
    public List<String> createDeleteOptionsAdapter(Context context) {
        return Arrays.asList(context.getString(R.string.menu_delete_this_event), context.getString(R.string.menu_delete_all_events));
    }
}
