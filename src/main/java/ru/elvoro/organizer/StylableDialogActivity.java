/*
 * Base for dialog-styled activities: onCreate picks the dialog theme matching the app theme, sets
 * the subclass layout, and installs its toolbar as the action bar with the subclass title.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class StylableDialogActivity extends AppCompatActivity {
    protected abstract int getLayoutResId();

    // Returns 0 when the toolbar should have no title.
    protected abstract int getTitleResId();

    protected void enableFinishOnTouchOutside() {
        setFinishOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before any views are created.
        setTheme(OrganizerApplication.resolveThemeResource(R.style.Theme_Organizer_Light_Dialog, R.style.Theme_Organizer_Dialog, R.style.Theme_Organizer_Mixed_Dialog, R.style.Theme_Organizer_Light_Dialog));
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        // Each subclass layout needs a Toolbar with this id, or setTitle throws.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final int title = getTitleResId();
        toolbar.setTitle(title == 0 ? "" : getString(title));
        setSupportActionBar(toolbar);
    }
}
