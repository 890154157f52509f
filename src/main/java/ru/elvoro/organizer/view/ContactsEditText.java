/*
 * Recipient chip field that turns a list of candidates into chips and reads the chosen recipients
 * back as one formatted string through SortOrder.
 */
package ru.elvoro.organizer.view;

import android.accounts.Account;
import android.content.Context;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;

import com.android.ex.chips.BaseRecipientAdapter;

import java.util.List;

import agenda.SortOrder;

import app.core.ThemeColors;
import app.time.RecipientCandidate;
import app.time.RecipientLookupTask;

public class ContactsEditText extends StylableRecipientEditTextView {

    public ContactsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        int textColor = ThemeColors.getPrimaryTextColor(context);
        setPopupTextColor(textColor);
        // Rfc822Tokenizer splits typed text into address tokens at commas, so each token can
        // become a chip.
        setTokenizer(new Rfc822Tokenizer());
        setMaxLines(30);
        BaseRecipientAdapter baseRecipientAdapter = new BaseRecipientAdapter(2, context) {
        };
        setAdapter(baseRecipientAdapter);
    }

    /**
     * checkCommitBeforeSave runs first, so whatever it does to the chips is included in the
     * returned string.
     */
    public String getContacts() {
        checkCommitBeforeSave();
        return SortOrder.formatRecipients(getChosenRecipients());
    }

    /** Shows the contacts through the given adapter, which searches the account's directories. */
    public void bindAdapter(BaseRecipientAdapter adapter, Account account) {
        adapter.setAccount(account);
        setAdapter(adapter);
    }

    /**
     * Chips are added twice. They are first built straight from the candidates. After
     * RecipientLookupTask reports completion, they are cleared and rebuilt from the same candidate
     * objects, and an empty list skips this rebuild. The adding is posted, so it runs on a later
     * pass of the UI thread after the clear above.
     */
    public void setContacts(List<RecipientCandidate> recipients) {
        removeAllRecipients(true);
        post(new Runnable() {
            @Override
            public void run() {
                for (RecipientCandidate re : recipients) {
                    addRecipient(re.entry, true);
                }
                new RecipientLookupTask(getContext(), getAdapter(), recipients, new RecipientLookupTask.Callback() {
                    @Override
                    public void onLookupDone() {
                        if (recipients.size() > 0) {
                            removeAllRecipients(false);
                            for (RecipientCandidate re : recipients) {
                                addRecipient(re.entry, true);
                            }
                        }
                    }
                }).execute();
            }
        });
    }
}
