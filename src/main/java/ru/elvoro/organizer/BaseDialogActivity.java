/*
 * Base for dialog-styled activities: subclasses supply a layout and a title resource, and onCreate
 * applies a dialog theme, inflates the layout and installs its toolbar as the action bar.
 */
package ru.elvoro.organizer;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.elvoro.organizer.trial.R;

public abstract class BaseDialogActivity extends AppCompatActivity {

    public BaseDialogActivity() {
    }

    @LayoutRes
    public abstract int getLayoutResId();

    @StringRes
    public abstract int getTitleResId();

    public void enableFinishOnTouchOutside() {
        setFinishOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with the dialog
        // style.
        setTheme(OrganizerApplication.pickByTheme(R.style.Theme_Organizer_Light_Dialog, R.style.Theme_Organizer_Dialog, R.style.Theme_Organizer_Mixed_Dialog, R.style.Theme_Organizer_Light_Dialog));
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        // Subclass layouts must include a view with this toolbar id; a title id of 0 yields an
        // empty title.
        Toolbar toolbar = findViewById(R.id.toolbar);
        int titleId = getTitleResId();
        toolbar.setTitle(titleId == 0 ? "" : getString(titleId));
        setSupportActionBar(toolbar);
    }

    public BaseDialogActivity(int contentLayoutId) {
    }
}
