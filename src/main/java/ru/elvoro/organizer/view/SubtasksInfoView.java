/*
 * Shows a task note in a compact form: either as plain description text or, when the text parses
 * as a checklist, as a column of checkbox rows. setText picks the mode, reuses existing row views
 * and hides spare ones. onMeasure and onLayout then size and place only the child for the current
 * mode. Ticking a checkbox, or clicking a row's text with no selection, updates the parsed
 * subtasks and passes the re-serialized note to changeNoteListener. Each row's tag holder ties its
 * checkbox and text view back to the row index.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;

import agenda.ChecklistText;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class SubtasksInfoView extends ViewGroup {
    /**
     * True when the last setText input was a checklist; it decides which child onMeasure and
     * onLayout handle.
     */
    public boolean subtasksMode;
    public OnClickListener clickListener;
    public OnChangeNoteListener changeNoteListener;
    public boolean subtasksEnabled = true;
    /**
     * Parsed checklist items from the last setText; indexes match row positions in
     * subtasksContainer.
     */
    public final ArrayList<ChecklistText.ChecklistItem> subtasks = new ArrayList<ChecklistText.ChecklistItem>();

    public final LayoutInflater inflater;
    public final View descriptionView;
    /**
     * Holds one inflated row per subtask, kept across setText calls so rows are reused instead of
     * re-inflated.
     */
    public final LinearLayout subtasksContainer;
    public final StylableTextView descriptionText;

    public SubtasksInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        descriptionView = inflater.inflate(R.layout.text_description, null);
        descriptionText = (StylableTextView) descriptionView.findViewById(R.id.text_description);
        descriptionText.setAutoLinkMask(OrganizerApplication.getPatchLevel());
        descriptionView.setVisibility(GONE);
        addView(descriptionView);

        subtasksContainer = new LinearLayout(context , null);
        subtasksContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        subtasksContainer.setOrientation(LinearLayout.VERTICAL);
        subtasksContainer.setVisibility(GONE);
        addView(subtasksContainer);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the active child is placed; the hidden one keeps its old bounds, which is harmless
        // because it is GONE.
        if (subtasksMode) {
            subtasksContainer.layout(0, 0, subtasksContainer.getMeasuredWidth(),
                    subtasksContainer.getMeasuredHeight());
        } else if (hasDescriptionText()) {
            descriptionView.layout(getPaddingLeft(), 0, getPaddingLeft() + descriptionView.getMeasuredWidth(),
                    descriptionView.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentHeight = 0;
        if (subtasksMode) {
            measureChild(subtasksContainer, widthMeasureSpec, heightMeasureSpec);
            contentHeight = subtasksContainer.getMeasuredHeight();
        } else if (hasDescriptionText()) {
            measureChild(descriptionView, widthMeasureSpec, heightMeasureSpec);
            contentHeight = descriptionView.getMeasuredHeight();
        }

        // Padding is added only when there is content, so an empty view measures 0 high. For
        // example, content of 120 with top padding 8 gives 128.
        int desiredHeight = contentHeight != 0 ? contentHeight + getPaddingTop() : contentHeight;

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight);
    }

    public void setOnChangeNote(OnChangeNoteListener changeNoteListener) {
        this.changeNoteListener = changeNoteListener;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
        // Kept in a field as well so that setText can hand the same listener to the description
        // text view.
        super.setOnClickListener(onClickListener);
    }

    /**
     * Takes effect on the next setText call, which is when checkbox enabled state and text click
     * listeners are reapplied.
     */
    public void setSubtasksEnabled(boolean subtasklistEnabled) {
        this.subtasksEnabled = subtasklistEnabled;
    }

    public void setText(String text) {
        subtasksMode = ChecklistText.isChecklist(text);
        if (subtasksMode) {
            descriptionView.setVisibility(GONE);
            subtasksContainer.setVisibility(VISIBLE);

            ChecklistText.parseText(subtasks, text);
            for (int i = 0; i < subtasks.size(); ++i) {

                View convertView = null;
                StylableCheckBox checkBox;
                StylableTextView textView;
                // Existing rows are reused by index, and a row's holder position was set to that
                // same index when it was created. The row at index i therefore always maps to
                // subtasks.get(i).
                if (i < subtasksContainer.getChildCount()) {
                    convertView = subtasksContainer.getChildAt(i);
                    SubtaskViewHolder holder = (SubtaskViewHolder) convertView.getTag();
                    checkBox = holder.checkBox;
                    textView = holder.textView;
                } else {
                    convertView = inflater.inflate(R.layout.subtask_item_view, null);
                    checkBox = (StylableCheckBox) convertView.findViewById(R.id.subtask_view_item_checkbox_id);
                    textView = (StylableTextView) convertView.findViewById(R.id.subtask_view_item_text_id);
                    textView.setAutoLinkMask(OrganizerApplication.getPatchLevel());

                    SubtaskViewHolder holder = new SubtaskViewHolder(i, checkBox, textView);
                    convertView.setTag(holder);
                    textView.setTag(holder);
                    checkBox.setTag(holder);

                    subtasksContainer.addView(convertView);
                }

                ChecklistText.ChecklistItem item = subtasks.get(i);
                // The listener is detached while the stored state is applied; otherwise setChecked
                // would fire checkedChangeListener and push a note change that the user never
                // made.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(item.checked);
                checkBox.setEnabled(subtasksEnabled);
                checkBox.setOnCheckedChangeListener(checkedChangeListener);

                textView.setText(item.text);
                setStrikeThrough(textView, item.checked);
                if (subtasksEnabled) {
                    textView.setOnClickListener(itemClickListener);
                } else {
                    textView.setOnClickListener(null);
                }
                convertView.setVisibility(VISIBLE);
            }
            // Rows left over from a longer earlier list are hidden, not removed. For example, 5
            // rows and 3 items leave rows 3 and 4 GONE.
            for (int i = subtasks.size(); i < subtasksContainer.getChildCount(); ++i) {
                subtasksContainer.getChildAt(i).setVisibility(GONE);
            }
        } else {
            subtasksContainer.setVisibility(GONE);

            descriptionText.setText(text);
            if (Strings.isNullOrEmpty(text)) {
                descriptionView.setVisibility(GONE);
            } else {
                descriptionView.setVisibility(VISIBLE);
            }
            descriptionText.setOnClickListener(clickListener);
        }

        // The layout request is posted so it runs after the current pass, once the visibility and
        // text changes above have settled.
        post(new Runnable() {
            @Override
            public void run() {
                if (subtasksContainer.getVisibility() != GONE) {
                    subtasksContainer.requestLayout();
                }
                requestLayout();
            }
        });
    }

    /**
     * Reads the text view's current content, so it reflects the last non-checklist setText call.
     */
    public final boolean hasDescriptionText() {
        String descriptionStr = descriptionText.getText().toString();
        return !Strings.isNullOrEmpty(descriptionStr);
    }

    public final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // With no note listener set, the model and strike-through stay untouched, even though
            // the checkbox itself still toggles.
            if (changeNoteListener != null) {
                SubtaskViewHolder holder = (SubtaskViewHolder) compoundButton.getTag();
                int subtaskIndex = holder.position;
                StylableTextView textView = holder.textView;
                subtasks.get(subtaskIndex).checked = checked;
                // The whole checklist is serialized again from subtasks after each change, so the
                // listener always gets the full note text.
                changeNoteListener.onChangeNote(ChecklistText.toText(subtasks, "[ ]"));
                setStrikeThrough(textView, checked);
            }
        }
    };

    public final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            StylableTextView textView = (StylableTextView) view;
            // A click toggles the checkbox only when the text has no selection, so selecting text
            // in a row does not tick it. performClick then runs checkedChangeListener as if the
            // box were tapped.
            if (textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
                SubtaskViewHolder holder = (SubtaskViewHolder) view.getTag();
                holder.checkBox.performClick();
            }
        }
    };

    public static interface OnChangeNoteListener {
        void onChangeNote(String newNote);
    }

    /**
     * Only the strike-through bit of the paint flags changes; all other flags are kept as they
     * were.
     */
    public final void setStrikeThrough(StylableTextView textView, boolean checked) {
        int flags = textView.getPaintFlags();
        if (checked) {
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;

        }
        textView.setPaintFlags(flags);
    }

    /**
     * Attached as the tag of the row, its text view and its checkbox, so any of them can find the
     * row index and its sibling view.
     */
    public static class SubtaskViewHolder {
        public int position;
        public StylableCheckBox checkBox;
        public StylableTextView textView;

        public SubtaskViewHolder(int position, StylableCheckBox checkBox, StylableTextView textView) {
            this.position = position;
            this.checkBox = checkBox;
            this.textView = textView;
        }
    }
}
