/*
 * Base activity for dialog-style screens. onCreate picks a theme from the tablet flag and the
 * app's theme choice before calling super, since the theme must be in place before views are
 * created. It then inflates the subclass layout, installs the toolbar as the action bar with the
 * subclass title, and runs the license check unless a subclass turns it off. On non-tablets the
 * toolbar's home button acts as Back.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.inappbilling.CLS;

public abstract class StylableActivity extends AppCompatActivity {

  protected abstract int getLayoutResId();

  protected abstract int getTitleResId();

  /**
   * For subclasses that call it: the window resizes for the soft keyboard, and the keyboard starts
   * hidden.
   */
  protected void setAdjustResize() {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
    // Tablets get the Dialog theme variants, and other devices get the DialogWhenLarge variants.
    setTheme(isTablet ?
        OrganizerApplication.pickByTheme(R.style.Theme_Organizer_Light_Dialog, R.style.Theme_Organizer_Dialog, R.style.Theme_Organizer_Mixed_Dialog,
            R.style.Theme_Organizer_Light_Dialog) :
        OrganizerApplication.pickByTheme(R.style.Theme_Organizer_Light_DialogWhenLarge, R.style.Theme_Organizer_DialogWhenLarge,
            R.style.Theme_Organizer_Mixed_DialogWhenLarge, R.style.Theme_Organizer_Light_DialogWhenLarge)
    );

    super.onCreate(savedInstanceState);
    setContentView(getLayoutResId());
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    final int titleResId = getTitleResId();
    // A title id of 0 shows an empty title instead of being looked up as a string resource.
    toolbar.setTitle(titleResId == 0 ? "" : getString(titleResId));
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      if(!isTablet) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }

    if(shouldCheckLicense()) {
      CLS.instance.check(this);
    }
  }

  protected boolean shouldCheckLicense() {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the home button is handled here; any other item returns false without reaching super.
    if(item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return false;
  }
}
