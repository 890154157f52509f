package app.time;

import android.content.Context;
import android.os.AsyncTask;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientAlternatesAdapter;
import com.android.ex.chips.RecipientEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks the candidates' addresses up in the contacts off the main thread, gives each candidate
 * that a contact matches the contact's entry, then tells the callback on the main thread.
 */
public class RecipientLookupTask extends AsyncTask<Void, Void, Void> {
    public interface Callback {
        void onLookupDone();
    }

    private final Context context;
    private final BaseRecipientAdapter adapter;
    private final List<RecipientCandidate> candidates;
    private final Callback callback;

    public RecipientLookupTask(Context context, BaseRecipientAdapter adapter, List<RecipientCandidate> candidates,
                               Callback callback) {
        this.context = context.getApplicationContext();
        this.adapter = adapter;
        this.candidates = candidates;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<String> addresses = new ArrayList<>();
        for (RecipientCandidate candidate : candidates) {
            addresses.add(candidate.address);
        }
        RecipientAlternatesAdapter.getMatchingRecipients(context, adapter, addresses, adapter.getAccount(),
                new RecipientAlternatesAdapter.RecipientMatchCallback() {
                    @Override
                    public void matchesFound(Map<String, RecipientEntry> matches) {
                        for (RecipientCandidate candidate : candidates) {
                            RecipientEntry match = matches.get(candidate.address);
                            if (match != null) {
                                candidate.entry = match;
                            }
                        }
                    }

                    @Override
                    public void matchesNotFound(Set<String> unmatched) {
                    }
                });
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onLookupDone();
    }
}
