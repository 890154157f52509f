/*
 * Editable checklist widget that switches between a draggable list of subtasks and a plain text
 * editor, with a switcher view to toggle. The adapter owns the list state, and the EditText owns
 * the text state; text passes between them only when the mode changes. setText picks the starting
 * mode by whether the text parses as a checklist. The child views are looked up in
 * onFinishInflate, so setListMode, getText and setText depend on that having run. Measuring and
 * layout handle only the first child, which fills the whole view.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import agenda.ChecklistText;

import ru.elvoro.organizer.trial.R;

public class SubtasksView extends ViewGroup {

    /**
     * Forwards drag-and-drop reorders from the list to the adapter, which owns the item order.
     */
    public final VerticalDragView.DropListener dropListener = new VerticalDragView.DropListener() {
        @Override
        public void onItemMoved(int from, int to) {
            adapter.moveItem(from, to);
        }
    };

    public final View.OnClickListener modeSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The editor's visibility serves as the mode flag. Switching to list mode parses the
            // editor text into the adapter, and switching back writes the adapter's text into the
            // editor and puts the cursor at the end.
            if (textEditor.getVisibility() == VISIBLE) {
                setListMode(true);
                adapter.setItems(textEditor.getText().toString(), true);
            } else {
                setListMode(false);
                textEditor.setText(adapter.getText());
                textEditor.requestFocus();
                textEditor.setSelection(textEditor.length());
            }
        }
    };

    public EditText textEditor;
    public VerticalDragView listView;
    public TextView modeSwitcher;

    public SubtasksView(Context context) {
        super(context);
        init(context);
    }

    public SubtasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubtasksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SubtaskAdapter adapter;

    public final void setListMode(boolean listMode) {
        listView.setVisibility(listMode ? VISIBLE : GONE);
        textEditor.setVisibility(listMode ? GONE : VISIBLE);
        modeSwitcher.setText(listMode ? R.string.convert_to_text : R.string.convert_to_subtasks);
    }

    public final void init(Context context) {
        adapter = new SubtaskAdapter(context);
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflates the subtasks layout with this view as its parent, which makes it the first
        // child that onMeasure and onLayout work with.
        inflate(context, R.layout.subtasks_view, this);
    }

    public String getText() {
        String result;
        // In list mode the result comes from the adapter's share text, not from the editor, whose
        // content may be stale since the last mode switch.
        if (textEditor.getVisibility() == VISIBLE) {
            result = textEditor.getText().toString();
        } else {
            result = adapter.getTextForShare();
        }
        return result;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        textEditor = (EditText) findViewById(R.id.subtasks_text_id);
        listView = (VerticalDragView) findViewById(R.id.subtasks_list_id);
        listView.setAdapter(adapter);
        listView.setDragHandleId(R.id.subtask_item_drag_drop_id);
        listView.setEditHandleId(R.id.subtask_item_text_id);
        listView.setDropListener(dropListener);
        modeSwitcher = (TextView) findViewById(R.id.subtasks_mode_switcher_id);
        modeSwitcher.setOnClickListener(modeSwitchListener);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        // The single child fills the whole measured area; padding is not applied here.
        child.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        View child0 = getChildAt(0);
        if (child0 == null) {
            setMeasuredDimension(0, w);
            return;
        }

        // The child is measured with unbounded height, so it reports its full natural height
        // whatever the parent allows.
        measureChild(child0, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Example: with an unspecified height and wrap-content params (height not positive), a
        // child of 300 with padding 10 and 10 measures 320. A positive fixed height is used
        // instead when one is set.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp.height > 0) {
                maxHeight = lp.height;
            } else {
                maxHeight = child0.getMeasuredHeight();
            }
        }

        // Padding is added in every mode, including when the size came straight from an exact or
        // at-most spec.
        maxHeight += getPaddingTop();
        maxHeight += getPaddingBottom();
        setMeasuredDimension(w, maxHeight);
    }

    public void setText(String text) {
        if (ChecklistText.isChecklist(text)) {
            // A checklist goes to the adapter and a list-mode view; any other text goes into the
            // editor.
            adapter.setItems(text, false);
            setListMode(true);
        } else {
            textEditor.setText(text);
            setListMode(false);
        }
    }
}
