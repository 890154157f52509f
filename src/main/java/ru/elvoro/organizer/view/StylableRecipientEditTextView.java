package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.ex.chips.RecipientEditTextView;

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
}
