/*
 * Binds a birthday row: initViews finds the ContactView and sends its clicks to the inherited
 * clickListener. bind shows the contact event for the line's date, and openInfo opens the contact
 * by its lookup key.
 */
package app.agenda;

import android.content.Context;
import android.view.View;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ContactView;

public final class BirthdayHolder extends TaskViewHolderBase {
    public ContactView contactView;

    public BirthdayHolder(LineItem line, View view) {
        super(line, view);
    }

    @Override
    public void bind(Context context) {
        super.bind(context);
        AgendaBirthdayLine line = getBirthdayLine();
        contactView.setContactEvent(line.getBirthday(), line.getDate());
        // Goes straight to the base class updateItem; this class has no row-specific update step
        // of its own.
        super.updateItem(context, line);
    }

    @Override
    public void initViews(View mainView) {
        super.initViews(mainView);
        contactView = (ContactView) mainView.findViewById(R.id.contact_view);
        contactView.setTag(this);
        contactView.setOnClickListener(clickListener);
        mainView.findViewById(R.id.agenda_contact_line).setTag(this);
    }

    @Override
    public void openInfo() {
        ContactView.openContact(context, getBirthdayLine().getBirthday().getLookupKey());
    }

    @Override
    public boolean canDelete() {
        // Birthday rows never offer deletion.
        return false;
    }

    public final AgendaBirthdayLine getBirthdayLine() {
        return (AgendaBirthdayLine) this.item;
    }
}
