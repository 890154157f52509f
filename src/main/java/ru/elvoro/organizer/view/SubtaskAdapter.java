/*
 * Adapter for a drag-reorderable checklist editor. setItems parses checklist text into
 * ChecklistItem objects, rows edit those objects in place through shared listeners, and getText or
 * getTextForShare turn the list back into text. Each recycled row keeps a ViewHolder as the tag of
 * the row and of every child, so a click, focus or text handler finds the item bound to that row.
 * The editing flag is one-shot: when set, the next binding of the item flagged first focuses it,
 * opens the keyboard and clears the flag.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import java.util.ArrayList;

import agenda.ChecklistText;
import agenda.ChecklistText.ChecklistItem;

import ru.elvoro.organizer.trial.R;

public class SubtaskAdapter extends VerticalDragView.DragListAdapter {
    public final LayoutInflater inflater;
    public final ArrayList<ChecklistItem> items = new ArrayList<ChecklistItem>();
    public boolean editing;

    public SubtaskAdapter(Context context) {
        super(0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change when rows are inserted, removed or moved.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChecklistItem item = items.get(i);
        if (view == null) {
            // Listeners and holder tags are attached only when a row is first inflated; reused
            // rows keep them and only get a new item below.
            view = inflater.inflate(R.layout.subtask_editable_item, null);
            ViewHolder holder = new ViewHolder(view, item);
            view.setTag(holder);
            holder.checkBox.setTag(holder);
            holder.textField.setTag(holder);
            holder.addButton.setTag(holder);
            holder.removeButton.setTag(holder);
            holder.dragHandle.setTag(holder);

            holder.checkBox.setOnClickListener(checkListener);
            holder.textField.setOnFocusChangeListener(focusListener);
            holder.textField.addTextChangedListener(new SubtaskTextWatcher(holder));
            holder.textField.setIsForceDoneAction(true);
            holder.addButton.setOnClickListener(addListener);
            holder.removeButton.setOnClickListener(removeButtonListener);
        }
        ViewHolder vh = (ViewHolder) view.getTag();
        // The item must be switched before setText below, because the row's text watcher writes
        // into holder.item; setting the new text while the old item is still bound would overwrite
        // the old item's text.
        if (!vh.item.equals(item)) {
            vh.item = item;
        }
        vh.checkBox.setChecked(item.checked);
        vh.textField.setText(item.text);
        // Hidden first because a reused row may still show the buttons of the row it displayed
        // before.
        vh.addButton.setVisibility(View.INVISIBLE);
        vh.removeButton.setVisibility(View.INVISIBLE);
        applyStrikeThrough(vh);
        // Only the item flagged first gets focus, the caret at its end and the soft keyboard, and
        // only once per editing request; clearing editing stops later bindings from stealing
        // focus.
        if (vh.item.first && editing) {
            vh.addButton.setVisibility(View.VISIBLE);
            vh.removeButton.setVisibility(View.VISIBLE);
            vh.textField.requestFocus();
            vh.textField.setSelection(vh.textField.length());
            InputMethodManager imm = (InputMethodManager) vh.textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(vh.textField, 0);
            editing = false;
        }
        return view;
    }

    /**
     * index is the position of the row after which to insert; -1, as addListener passes when the
     * row's item is not found, does nothing.
     */
    public void insertItem(int index, String text) {
        if (index < 0) {
            return;
        }
        // Exactly one item stays flagged first, the new one, so getView focuses it.
        for (ChecklistItem checklistItem : items) {
            checklistItem.first = false;
        }
        ChecklistItem item = ChecklistItem.create(flattenNewlines(text));
        item.first = true;
        // With 3 items, index 2 appends as the fourth item and index 0 inserts at position 1; both
        // are the slot right after index.
        if (index == items.size() - 1) {
            items.add(item);
        } else {
            items.add(index + 1, item);
        }
        notifyDataSetChanged();
    }

    public String getText() {
        return ChecklistText.toText(items, "");
    }

    public String getTextForShare() {
        return ChecklistText.toText(items, "[ ]");
    }

    /**
     * endIndex counts in the list after removal: for [a, b, c], moving 0 to 2 removes a to give
     * [b, c], then adds it at 2, giving [b, c, a].
     */
    public void moveItem(int startIndex, int endIndex) {
        ChecklistItem item = items.get(startIndex);
        items.remove(startIndex);
        items.add(endIndex, item);
    }

    public final void applyStrikeThrough(ViewHolder vh) {
        // Only the strike-through bit changes; other paint flags are kept.
        int flags = vh.textField.getPaintFlags();
        if (vh.item.checked) {
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
        }
        vh.textField.setPaintFlags(flags);
    }

    /**
     * Matches on ChecklistItem.getIndex(), not list position, removes the first match and passes
     * its list position to requestRemove; with no match nothing happens.
     */
    public final void removeItemById(int index) {
        for (int i = 0; i < items.size(); i++) {
            ChecklistItem item = items.get(i);
            if (item.getIndex() == index) {
                items.remove(item);
                requestRemove(i);
                return;
            }
        }
    }

    public void setItems(String text, boolean editing) {
        // Set before the refresh so the coming getView pass can focus the item flagged first.
        this.editing = editing;
        ChecklistText.parseText(items, text);
        notifyDataSetChanged();
    }

    public static String flattenNewlines(String s) {
        // Keeps each item on one line: "a\nb" becomes "a b".
        return s.replace("\n", " ");
    }

    public static String flattenText(String s) {
        return flattenNewlines(s);
    }

    /**
     * Returns the live list, not a copy, so callers that change it change the adapter.
     */
    public static ArrayList getItems(SubtaskAdapter adapter) {
        return adapter.items;
    }

    public static void setEditing(SubtaskAdapter adapter, boolean editing) {
        adapter.editing = editing;
    }

    public static void updateStrikeThrough(SubtaskAdapter adapter, ViewHolder holder) {
        adapter.applyStrikeThrough(holder);
    }

    public static void removeItem(SubtaskAdapter adapter, int index) {
        adapter.removeItemById(index);
    }

    /**
     * обработчик добавления подзадачи
     */
    public final View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            // Finds the row's current position by item index, since the holder does not store a
            // position.
            int position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (vh.item.getIndex() == items.get(i).getIndex()) {
                    position = i;
                    break;
                }
            }
            // Set before inserting so the refresh focuses the new empty item and opens the
            // keyboard.
            editing = true;
            insertItem(position, "");
        }
    };

    /**
     * обработчик удаления подзадачи
     */
    public final View.OnClickListener removeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            // The last remaining row is cleared instead of removed, so the list never drops below
            // one item; the text watcher then stores the empty text.
            if (getCount() > 1) {
                removeItemById(vh.item.getIndex());
            } else {
                vh.textField.setText("");
            }
        }
    };

    /**
     * обработчик переключения состояния подзадачи (выполена/не выполнена)
     */
    public final View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox)v;
            ViewHolder vh = (ViewHolder) v.getTag();
            // The click toggles the box before this runs, so isChecked is already the new state.
            vh.item.checked = checkBox.isChecked();
            applyStrikeThrough(vh);
        }
    };

    /**
     * обработчик получения/потери фокуса поля ввода подзадачи
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ViewHolder vh = (ViewHolder) v.getTag();
            // The first flag follows focus, and the add and remove buttons show only on the
            // focused row.
            vh.item.first = hasFocus;
            vh.addButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            vh.removeButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    };

    public static class SubtaskTextWatcher implements TextWatcher {
        public final ViewHolder holder;

        public SubtaskTextWatcher(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Writes to whatever item the holder is bound to now, with newlines flattened, so
            // pasted line breaks become spaces.
            holder.item.text = flattenText(editable.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }

    public static class ViewHolder {
        public final View rootView;
        public final CheckBox checkBox;
        public final StylableEditText textField;
        public final StylableImageButton addButton;
        public final StylableImageButton removeButton;
        public final StylableImageView dragHandle;
        /**
         * Not final because recycled rows rebind it to another item.
         */
        public ChecklistItem item;

        public ViewHolder(View rootView, ChecklistItem item) {
            this.rootView = rootView;
            this.item = item;
            checkBox = (CheckBox)rootView.findViewById(R.id.subtask_item_checkbox_id);
            textField = (StylableEditText)rootView.findViewById(R.id.subtask_item_text_id);
            addButton = (StylableImageButton)rootView.findViewById(R.id.subtask_item_add_id);
            removeButton = (StylableImageButton)rootView.findViewById(R.id.subtask_item_remove_id);
            dragHandle = (StylableImageView)rootView.findViewById(R.id.subtask_item_drag_drop_id);
        }

    }
}
