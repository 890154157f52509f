/*
 * Base for form screens: picks a form theme, colors the action bar or window title with AppTheme
 * colors, and takes its title from the subclass.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import ru.elvoro.organizer.theme.AppTheme;

public abstract class StylableSherlockActivity extends SherlockActivity
{
    /**
     * Subclasses return the string resource shown as the title.
     */
    protected abstract int getTitleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate because it has to be in place before views are
        // created; only phones on Ice Cream Sandwich or later get FormThemePhone.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (isTablet)
                setTheme(R.style.FormTheme);
            else setTheme(R.style.FormThemePhone);
        }
        else
            setTheme(R.style.FormTheme);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppTheme.getInstance().getAccentColor()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(getTitleResId()));
        }
        else
        {
            // With no action bar, the title and accent color go onto the window instead.
            setTitle(getString(getTitleResId()));
            getWindow().setBackgroundDrawable(new ColorDrawable(AppTheme.getInstance().getAccentColor()));
            getWindow().setTitleColor(AppTheme.getInstance().getTitleColor());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Done in onStart, after subclasses have set their content view in onCreate.
        findViewById(android.R.id.content).setBackgroundColor(AppTheme.getInstance().getBackgroundColor());
    }

}
