package ru.elvoro.organizer.view;

import android.content.Context;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;

import com.android.ex.chips.BaseRecipientAdapter;

import java.util.List;

import agenda.SortOrder;

import app.core.ThemeColors;
import app.time.RecipientEntry;
import app.time.RecipientLoader;

public class ContactsEditText extends StylableRecipientEditTextView {

    public ContactsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        int textColor = ThemeColors.getPrimaryTextColor(context);
        setPopupTextColor(textColor);
        setTokenizer(new Rfc822Tokenizer());
        setMaxLines(30);
        BaseRecipientAdapter baseRecipientAdapter = new BaseRecipientAdapter(2, context) {
        };
        baseRecipientAdapter.setPopupTextColor(textColor);
        setAdapter(baseRecipientAdapter);
    }

    public String getContacts() {
        checkCommitBeforeSave();
        return SortOrder.formatRecipients(getChosenRecipients());
    }

    public void setContacts(List<RecipientEntry> recipients) {
        removeAllRecipients(true);
        post(new Runnable() {
            @Override
            public void run() {
                for (RecipientEntry re : recipients) {
                    addRecipient(re.entry, true);
                }
                new RecipientLoader(getContext(), getAdapter(), recipients, new RecipientLoader.Listener() {
                    @Override
                    public void onLoaded() {
                        if (recipients.size() > 0) {
                            removeAllRecipients(false);
                            for (RecipientEntry re : recipients) {
                                addRecipient(re.entry, true);
                            }
                        }
                    }
                }).execute();
            }
        });
    }
}
