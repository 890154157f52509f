/*
 * Drawer row for the current profile: it shows the DrawerUpdater's profile name and opens
 * ProfileEditActivity for its profile id from the edit icon. performAction applies the updater's
 * saved selections.
 */
package app.agenda;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ProfileEditActivity;
import ru.elvoro.organizer.view.StylableImageView;
import ru.elvoro.organizer.view.StylableTextView;

public class DrawerProfileLine extends LineBase {
    public final DrawerUpdater updater;

    public DrawerProfileLine(Context context, DrawerUpdater updater) {
        super(context);
        this.updater = updater;
    }

    @Override
    public void performAction() {
        updater.apply();
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.drawer_profile, parent, false);
        StylableTextView titleView = (StylableTextView) view.findViewById(R.id.drawer_profile_title);
        titleView.setText(updater.profileName);

        StylableImageView editView = view.findViewById(R.id.drawer_profile_edit);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read when the icon is tapped, so later changes to updater.profileId
                // are picked up, while the name is read only when the view is created.
                Intent intent = ProfileEditActivity.createEditIntent(context, updater.profileId);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
