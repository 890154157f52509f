/*
 * Base for screens that show a toolbar as their action bar. Subclasses supply the layout and the
 * title resource. onCreate picks a dialog-style theme by device class and current app theme,
 * inflates the layout, installs the toolbar as the support action bar, and enables the up arrow on
 * non-tablets. A press on that up arrow is routed to the back action.
 */
package app.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

/**
 * Base activity with toolbar
 * */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    public BaseToolbarActivity() {
    }

    // The argument is ignored; the layout comes from getLayoutId()
    public BaseToolbarActivity(int contentLayoutId) {
    }
    
    /**
     * Layout inflated in onCreate; it must contain a Toolbar with id toolbar, or setTitle fails
     * with a null pointer.
     */
    @LayoutRes
    public abstract int getLayoutId();

    /**
     * Title string resource; 0 gives an empty toolbar title instead of a lookup.
     */
    @StringRes
    public abstract int getTitleResId();

    public void adjustSoftInput() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Overridable; returning false keeps the up arrow hidden even on phones.
     */
    public boolean canNavigateUp() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up. Tablets get a dialog theme and other devices a dialog-when-large variant, each
        // chosen among four by pickByTheme.
        setTheme(isTablet ?
                OrganizerApplication.pickByTheme(
                        R.style.Theme_Organizer_Light_Dialog,
                        R.style.Theme_Organizer_Dialog,
                        R.style.Theme_Organizer_Mixed_Dialog,
                        R.style.Theme_Organizer_Light_Dialog) :
                OrganizerApplication.pickByTheme(
                        R.style.Theme_Organizer_Light_DialogWhenLarge,
                        R.style.Theme_Organizer_DialogWhenLarge,
                        R.style.Theme_Organizer_Mixed_DialogWhenLarge,
                        R.style.Theme_Organizer_Light_DialogWhenLarge));
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int titleId = getTitleResId();
        toolbar.setTitle(titleId == 0 ? "" : getString(titleId));
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isTablet && canNavigateUp()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled; every other item returns false without reaching the
        // superclass.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return false;
    }
}
