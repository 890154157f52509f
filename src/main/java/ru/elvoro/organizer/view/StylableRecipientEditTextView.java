package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.DropdownChipLayouter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.LinkedHashSet;
import java.util.Set;

import app.core.FontSizes;

public class StylableRecipientEditTextView extends RecipientEditTextView {
    public StylableRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            this.init(context, attrs);
            return;
        }
        setTextSize(FontSizes.textSize);
        this.init(context, attrs);
    }

    // The members below are the chips calls that the recipient fields make and that the served
    // chips version names otherwise or leaves out.
    private Integer popupTextColor;

    /** This chips version sets the field up in RecipientEditTextView's own constructor. */
    public void init(Context context, AttributeSet attrs) {
    }

    /** The text colour of the suggestions, for the adapter set now or later. */
    public void setPopupTextColor(int color) {
        popupTextColor = color;
        applyPopupTextColor();
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        applyPopupTextColor();
    }

    private void applyPopupTextColor() {
        final BaseRecipientAdapter adapter = getAdapter();
        if (adapter == null || popupTextColor == null) {
            return;
        }
        final int color = popupTextColor;
        adapter.setDropdownChipLayouter(new DropdownChipLayouter(LayoutInflater.from(getContext()), getContext()) {
            @Override
            protected void bindTextToView(CharSequence text, TextView view) {
                super.bindTextToView(text, view);
                if (view != null) {
                    view.setTextColor(color);
                }
            }
        });
    }

    /** Turns text typed after the last chip into a chip. */
    public void checkCommitBeforeSave() {
        onEditorAction(this, EditorInfo.IME_ACTION_DONE, null);
    }

    public Set<RecipientEntry> getChosenRecipients() {
        final Set<RecipientEntry> result = new LinkedHashSet<>();
        for (DrawableRecipientChip chip : getRecipients()) {
            result.add(chip.getEntry());
        }
        return result;
    }

    public void addRecipient(RecipientEntry entry, boolean notify) {
        addRecipient(entry);
    }

    public void removeAllRecipients(boolean notify) {
        setText("");
    }
}
