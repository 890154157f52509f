/*
 * An edit text sized by FontSizes.textSize. When forceDoneAction is set, it rewrites the IME
 * options it reports to the keyboard so the enter key carries the done action.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

import app.core.FontSizes;

public class StylableEditText extends AppCompatEditText {
    public boolean forceDoneAction = false;

    public StylableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        setTextSize(FontSizes.textSize);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (forceDoneAction) {
            // Only the action bits are tested against IME_ACTION_DONE's bits. For example, SEARCH
            // (3) & DONE (6) = 2, so search is replaced by done, while NONE (1) & 6 = 0 leaves
            // none in place.
            final int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
            if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
                // XOR with bits that are known to be set clears exactly those bits, before DONE is
                // set alone.
                outAttrs.imeOptions ^= imeActions;
                outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
            }
            // Clearing this flag lets the keyboard put the action on the enter key.
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        return connection;
    }

    /**
     * The flag is read in onCreateInputConnection, so it affects connections created after this
     * call.
     */
    public void setIsForceDoneAction(final boolean isForceDone) {
        this.forceDoneAction = isForceDone;
    }
}
