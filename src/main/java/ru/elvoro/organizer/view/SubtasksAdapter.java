/*
 * An editable, drag-sortable list of subtasks held in memory as Subtasks.Subtask objects. It is
 * filled from xml through update or one item at a time through add, and read back with getText or
 * convertToText. Each row view keeps a ViewHolder in its tag and in the tags of its child views,
 * so the shared checkbox, remove and focus listeners can find the row's subtask from whichever
 * view fired. The checkbox state, text edits and removals are written straight into the list, so
 * the list stays the single source of the current edits.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.Subtasks;

public class SubtasksAdapter extends VerticalDragView.Adapter {
    private final ArrayList<Subtasks.Subtask> mSubtasks = new ArrayList<Subtasks.Subtask>();
    private final LayoutInflater mInflater;
    /**
     * Copies the checkbox state into the subtask the row is bound to right now, then updates the
     * strike-through to match.
     */
    private final View.OnClickListener mOnCheckboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CheckBox checkBox = (CheckBox) v;
            final ViewHolder holder = (ViewHolder) v.getTag();
            holder.subtask.checked = checkBox.isChecked();
            paintText(holder);
        }
    };
    /**
     * Removes by subtask id rather than by row position, so it still hits the right entry after
     * the list has been reordered.
     */
    private final View.OnClickListener mOnRemoveClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            final Subtasks.Subtask subtask = holder.subtask;
            SubtasksAdapter.this.remove(subtask.getId());
        }
    };

    /**
     * The remove button shows only while the row's text field has focus and is hidden when focus
     * leaves it.
     */
    private final View.OnFocusChangeListener mOnEditViewFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean showRemoveButton) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            holder.removeButton.setVisibility(showRemoveButton ? View.VISIBLE : View.INVISIBLE);
        }
    };

    public SubtasksAdapter(final Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Newlines are flattened first, so every subtask stays a single line.
     */
    public void add(final String text) {
        mSubtasks.add(Subtasks.Subtask.create(prepareSubtaskText(text)));
        notifyDataSetChanged();
    }

    /**
     * Subtasks.parse works directly on the adapter's own list, and the views are refreshed
     * afterwards.
     */
    public void update(final String xml) {
        Subtasks.parse(mSubtasks, xml);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSubtasks.size();
    }

    @Override
    public Object getItem(final int i) {
        return mSubtasks.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The id is the position, so an item's id changes when it is moved or when an item above
        // it is removed.
        return i;
    }

    @Override
    public View getView(final int i, final View view, final ViewGroup viewGroup) {
        final Subtasks.Subtask subtask = mSubtasks.get(i);
        View result = view;
        // Views and listeners are wired only when a row is first inflated. Recycled rows keep
        // their holder and text watcher and are just rebound below.
        if (result == null) {
            result = mInflater.inflate(R.layout.subtask_editable_item, null);
            final ViewHolder holder = new ViewHolder(result, subtask);
            result.setTag(holder);
            holder.checkBox.setTag(holder);
            holder.textField.setTag(holder);
            holder.removeButton.setTag(holder);
            holder.dragHandle.setTag(holder);
            holder.checkBox.setOnClickListener(mOnCheckboxClickListener);
            holder.textField.setOnFocusChangeListener(mOnEditViewFocusChangeListener);
            holder.textField.addTextChangedListener(new SubtaskTextWatcher(holder));
            holder.textField.setIsForceDoneAction(true);
            holder.removeButton.setOnClickListener(mOnRemoveClicklistener);
        }
        final ViewHolder holder = (ViewHolder) result.getTag();
        // The holder is pointed at this row's subtask before setText, because setText fires the
        // text watcher, which writes into holder.subtask. Doing it in the other order would copy
        // this text into the subtask the row showed before.
        if (!holder.subtask.equals(subtask)) {
            holder.subtask = subtask;
        }
        holder.checkBox.setChecked(subtask.checked);
        holder.textField.setText(subtask.text);
        // Recycled rows always start with the remove button hidden, whatever their previous focus
        // was.
        holder.removeButton.setVisibility(View.INVISIBLE);
        paintText(holder);
        return result;
    }

    /**
     * Moves one entry without a refresh call. For example, [a, b, c] with move(0, 2) removes a to
     * give [b, c], then inserts it at index 2 to give [b, c, a].
     */
    public void move(final int fromPosition, final int toPosition) {
        final Subtasks.Subtask s = mSubtasks.get(fromPosition);
        mSubtasks.remove(fromPosition);
        mSubtasks.add(toPosition, s);
    }

    public String getText() {
        return Subtasks.getText(mSubtasks);
    }

    public String convertToText() {
        return Subtasks.convertToText(mSubtasks);
    }

    /**
     * Removes the first subtask with this id and reports its former position through onRemove. An
     * unknown id changes nothing.
     */
    private void remove(final int id) {
        for (int i = 0; i < mSubtasks.size(); i++) {
            final Subtasks.Subtask subtask = mSubtasks.get(i);
            if (subtask.getId() == id) {
                mSubtasks.remove(subtask);
                onRemove(i);
                return;
            }
        }
    }

    /**
     * For example, "buy\nmilk" becomes "buy milk".
     */
    private static String prepareSubtaskText(final String text) {
        return text.replace("\n", " ");
    }

    private void paintText(final ViewHolder holder) {
        final int flag = Paint.STRIKE_THRU_TEXT_FLAG;
        final int paintFlags = holder.textField.getPaintFlags();
        // Only the strike-through bit is turned on or off, and the field's other paint flags are
        // kept.
        final int newPaintFlags = holder.subtask.checked ? paintFlags | flag : paintFlags & ~flag;
        holder.textField.setPaintFlags(newPaintFlags);
    }

    private static class ViewHolder {
        public final View itemView;
        public Subtasks.Subtask subtask;
        public final CheckBox checkBox;
        public final StylableEditText textField;
        public final StylableImageButton removeButton;
        public final StylableImageView dragHandle;

        public ViewHolder(final View itemView, final Subtasks.Subtask subtask) {
            this.itemView = itemView;
            this.subtask = subtask;
            checkBox = (CheckBox) itemView.findViewById(R.id.subtask_item_checkbox_id);
            textField = (StylableEditText) itemView.findViewById(R.id.subtask_item_text_id);
            removeButton = (StylableImageButton) itemView.findViewById(R.id.subtask_item_remove_id);
            dragHandle = (StylableImageView) itemView.findViewById(R.id.subtask_item_drag_drop_id);
        }
    }

    /**
     * Writes each edit into the subtask the holder is bound to at that moment, so it follows the
     * row through rebinding in getView.
     */
    private class SubtaskTextWatcher implements TextWatcher {
        private final ViewHolder holder;

        public SubtaskTextWatcher(final ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {}

        @Override
        public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {}

        @Override
        public void afterTextChanged(final Editable editable) {
            holder.subtask.text = prepareSubtaskText(editable.toString());
        }
    }
}
