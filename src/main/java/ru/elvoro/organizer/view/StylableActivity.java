package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.BoolRes;
import ru.elvoro.organizer.inappbilling.CLS;
import ru.elvoro.organizer.IdRes;
import ru.elvoro.organizer.Style;

public abstract class StylableActivity extends AppCompatActivity {

  protected abstract int getLayoutResId();

  protected abstract int getTitleResId();

  protected void setAdjustResize() {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    boolean isTablet = getResources().getBoolean(BoolRes.isTablet);
    setTheme(isTablet ?
        OrganizerApplication.pickTheme(Style.Theme_Organizer_Light_Dialog, Style.Theme_Organizer_Dialog, Style.Theme_Organizer_Mixed_Dialog,
            Style.Theme_Organizer_Light_Dialog) :
        OrganizerApplication.pickTheme(Style.Theme_Organizer_Light_DialogWhenLarge, Style.Theme_Organizer_DialogWhenLarge,
            Style.Theme_Organizer_Mixed_DialogWhenLarge, Style.Theme_Organizer_Light_DialogWhenLarge)
    );

    super.onCreate(savedInstanceState);
    setContentView(getLayoutResId());
    Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
    final int titleResId = getTitleResId();
    toolbar.setTitle(titleResId == 0 ? "" : getString(titleResId));
    setSupportActionBar(toolbar);

    ActionBar actionBar = j();
    if(actionBar != null) {
      if(!isTablet) {
        actionBar.d(true);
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
    if(item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return false;
  }
}
