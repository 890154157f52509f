/*
 * Base for agenda rows, linked into a doubly linked list through previous and next and carrying a
 * delete state and a LineMode. Subclasses supply the layout, the holder that binds it and a view
 * type taken from the VIEW_TYPE constants.
 */
package app.agenda;

import android.view.LayoutInflater;
import android.view.View;

import agenda.ListNode;

public abstract class LineItem implements ListNode<LineItem> {
    public static final int DELETE_NONE = 0;
    public static final int DELETE_PENDING = 1;
    /**
     * The only valid delete states; setDeleteState rejects any other value.
     */
    public static final int DELETE_CONFIRMED = 2;

    /**
     * View types must stay within 0..4 to fit BaseLineAdapter.VIEW_TYPE_COUNT of 5.
     */
    public static final int VIEW_TYPE_DAY = 0;
    public static final int VIEW_TYPE_EVENT = 1;
    public static final int VIEW_TYPE_TASK = 2;
    public static final int VIEW_TYPE_HEADER = 3;
    public static final int VIEW_TYPE_BIRTHDAY = 4;

    /**
     * Starts at 0, which equals DELETE_NONE; writing the field directly skips the check in
     * setDeleteState.
     */
    public int deleteState;
    public LineMode mode = LineMode.NORMAL;
    public LineItem previous;
    public LineItem next;

    public abstract View createView(LayoutInflater inflater);

    public abstract ItemHolder createHolder(final View view);

    public abstract int getViewType();

    @Override
    public LineItem getNext() {
        return next;
    }

    @Override
    public LineItem getPrevious() {
        return previous;
    }

    public final LineMode getMode() {
        return mode;
    }

    public int getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(int state) {
        if (state != DELETE_NONE &&
                state != DELETE_PENDING &&
                state != DELETE_CONFIRMED) {
            throw new IllegalArgumentException("There is no such delete state");
        }
        this.deleteState = state;
    }

    @Override
    public void setNext(LineItem line) {
        // Only this side of the link is set; callers must also set the neighbour's previous to
        // keep the list consistent.
        this.next = line;
    }

    @Override
    public void setPrevious(LineItem line) {
        this.previous = line;
    }

    public final void setMode(LineMode mode) {
        this.mode = mode;
    }
}
