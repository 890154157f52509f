/*
 * Shows a search field above an AgendaFragment created in search mode. When the keyboard's search
 * action is pressed, the keyboard is hidden and the field's text becomes the fragment's query.
 * CalendarViewFragment.Host is implemented with an empty attach.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.ui.AgendaFragment;
import app.ui.BaseToolbarActivity;

import ru.elvoro.organizer.trial.R;

public class SearchActivity extends BaseToolbarActivity implements CalendarViewFragment.Host {
    public StylableEditText searchField;
    public AgendaFragment searchFragment;

    public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // Returning false for other actions leaves their default handling to the field.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };

    public SearchActivity() {
        super(0);
    }

    public final void performSearch() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        searchFragment.setSearchQuery(searchField.getText().toString());
    }

    @Override
    public int getLayoutId() {
        return R.layout.search;
    }

    @Override
    public int getTitleResId() {
        return R.string.search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchField = (StylableEditText) findViewById(R.id.search_title);
        searchField.setOnEditorActionListener(editorActionListener);

        searchFragment = new AgendaFragment();
        Bundle arguments = new Bundle();
        // The key must match the one AgendaFragment reads in order to switch to search mode.
        arguments.putBoolean("ru.elvoro.organizer.view.AgendaFragment.SEARCH_MODE_ARGUMENT", true);
        searchFragment.setArguments(arguments);

        // replace removes any fragment already in agenda_fragment, so a fragment restored after
        // recreation is swapped for this new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.agenda_fragment, searchFragment)
                .commit();
    }

    @Override
    public void attach(CalendarViewFragment fragment) {
    }
}
