/*
 * Lets the user edit one home-screen widget's ViewSettings. onCreate reads the widget id from the
 * launching intent and loads that widget's config. It then wires each seek bar, check box and
 * spinner so that every change writes straight into that one shared config object. Nothing is
 * persisted until saveSettings, which both the Save menu item and the back button call; it stores
 * the config, returns RESULT_OK with the widget id and refreshes all widgets. Subclasses only pick
 * a ViewMode through the constructor, and the mode decides which controls stay visible.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.PreferenceHelper;
import widget.BaseWidgetProvider;
import app.agenda.DrawerUpdater;
import app.core.ThemeColors;
import app.core.ViewSettings;
import app.core.ProgressLabelDrawable;

public abstract class WidgetPrefsActivity extends StylableActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.widget_prefs;
    }

    /**
     * Chosen by each subclass. Agenda keeps the day and line text sizes, the empty-day,
     * undated-task and number-of-lines controls. Calendar and Week hide those and show the
     * calendar text size instead.
     */
    public enum ViewMode {
        Agenda,
        Calendar,
        Week
    }

    private final ViewMode mode;
    /**
     * Parallel to the profile spinner's entries: index 0 holds -1 for the app-wide entry, then one
     * id per profile in list order, so a spinner position maps directly to an id.
     */
    private final ArrayList<Integer> profileIds = new ArrayList<Integer>();
    /**
     * Read from the launching intent, or INVALID_APPWIDGET_ID when there are no extras; the config
     * is loaded and saved under this id either way.
     */
    private int widgetId;
    /**
     * Every control listener mutates this config in place, and only saveSettings writes it out.
     */
    private ViewSettings settings;
    private SeekBar alphaSeekBar;
    private SeekBar daySizeSeekBar;
    private SeekBar lineSizeSeekBar;
    private StylableCheckBox showEmptyDaysCheckBox;
    private StylableCheckBox showTaskWithoutDateCheckBox;
    private StylableCheckBox hideToolbarCheckBox;
    private StylableSpinner skinSpinner;
    private StylableSpinner profileSpinner;
    private SeekBar calendarSizeSeekBar;
    private View numberOfLinesGroup;
    private StylableSpinner numberOfLinesSpinner;

    protected WidgetPrefsActivity(ViewMode mode) {
        this.mode = mode;
    }

    @Override
    protected int getTitleResId() {
        return R.string.menu_preferences;
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back keeps the edits: saving first replaces the canceled result with
        // RESULT_OK before the activity finishes.
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        } else {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        settings = PreferenceHelper.getWidgetSettings(widgetId);

        // Canceled is the default result. Closing the screen any way other than Save or Back
        // therefore returns RESULT_CANCELED with the widget id, while saveSettings overwrites it
        // with RESULT_OK.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);

        alphaSeekBar = (SeekBar) findViewById(R.id.widget_prefs_alpha);
        daySizeSeekBar = (SeekBar) findViewById(R.id.widget_prefs_text_size_day);
        lineSizeSeekBar = (SeekBar) findViewById(R.id.widget_prefs_text_size_line);
        showEmptyDaysCheckBox = (StylableCheckBox) findViewById(R.id.widget_prefs_show_empty_days);
        showTaskWithoutDateCheckBox = (StylableCheckBox) findViewById(R.id.widget_prefs_show_task_without_date);
        hideToolbarCheckBox = (StylableCheckBox) findViewById(R.id.widget_prefs_hide_toolbar);
        skinSpinner = (StylableSpinner) findViewById(R.id.widget_prefs_skin);
        profileSpinner = (StylableSpinner) findViewById(R.id.widget_prefs_profile);
        calendarSizeSeekBar = (SeekBar) findViewById(R.id.widget_prefs_calendar_text_size);
        numberOfLinesGroup = findViewById(R.id.widget_prefs_number_of_lines_group);
        numberOfLinesSpinner = (StylableSpinner) findViewById(R.id.widget_prefs_number_of_lines);

        DemoMark numberOfLinesDemoMark = (DemoMark) findViewById(R.id.widget_prefs_number_of_lines_demo_mark);
        // At full feature level the demo mark is hidden. Otherwise the number-of-lines spinner is
        // disabled unless the mark reports demo mode, in which case it stays usable.
        int feature_widgets = getResources().getInteger(R.integer.feature_widgets);
        if (FeatureChecker.getFeatureLevel(feature_widgets) == FeatureChecker.FeatureLevel.full) {
            numberOfLinesDemoMark.setVisibility(View.GONE);
        } else if (!numberOfLinesDemoMark.isDemo()) {
            numberOfLinesSpinner.setEnabled(false);
        }

        // All seek bars share the accent colour in their progress drawables. Each setup method
        // sets the control's initial value before attaching its listener.
        int accentColor = ThemeColors.resolveThemeColor(this, R.attr.colorAccent);
        setupAlpha(accentColor);
        setupDaySize(accentColor);
        setupLineSize(accentColor);
        setupShowEmptyDays();
        setupShowTaskWithoutDate();
        setupHideToolbar();
        setupSkin();
        setupProfile();
        setupCalendarTextSize(accentColor);
        setupNumberOfLines();
        // Calendar and Week hide the agenda-only controls; any other mode hides the calendar text
        // size.
        if (mode != ViewMode.Calendar && mode != ViewMode.Week) {
            calendarSizeSeekBar.setVisibility(View.GONE);
        } else {
            showEmptyDaysCheckBox.setVisibility(View.GONE);
            showTaskWithoutDateCheckBox.setVisibility(View.GONE);
            daySizeSeekBar.setVisibility(View.GONE);
            lineSizeSeekBar.setVisibility(View.GONE);
        }
        // Only Agenda keeps the number-of-lines choice.
        if (mode != ViewMode.Agenda) {
            numberOfLinesGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at the item; only ids it leaves unhandled reach
        // Save and Cancel here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.commandline_save) {
            saveSettings();
            finish();
        } else if (id == R.id.commandline_cancel) {
            // Finishes without saving, so the RESULT_CANCELED set in onCreate stands.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a BigDecimal from the exact binary value of d, applies the given rounding-mode
     * constant at that scale, then truncates to int. Every call here passes scale 0, so 49.80
     * becomes 50 and 100.0 stays 100.
     */
    private static int round(double d, int decimalPlace, int roundingMode) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, roundingMode);
        return bd.intValue();
    }

    private void setupAlpha(int accentColor) {
        // The bar shows transparency, the inverse of alpha. A stored alpha of 255 shows 0 and
        // alpha 0 shows 100, while alpha 128 gives 100 - 50.196 = 49.80, which rounds to 50.
        alphaSeekBar.setProgressDrawable(
                new ProgressLabelDrawable(alphaSeekBar.getProgressDrawable(), getString(R.string.widget_prefs_alpha),
                        accentColor, alphaSeekBar, 0));
        // The alpha value (0..255) is shown as a transparency percentage.
        alphaSeekBar.setProgress(round(100.0 - settings.alpha * (100.0 / 255.0), 0, BigDecimal.ROUND_HALF_DOWN));
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back by truncation: progress 0 stores 255, progress 100 stores 0, and
                // progress 50 stores (int) 127.5 = 127.
                settings.alpha = (int) ((100 - progress) / 100.0 * 255.0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupDaySize(int accentColor) {
        daySizeSeekBar.setProgressDrawable(
                new ProgressLabelDrawable(daySizeSeekBar.getProgressDrawable(),
                        getString(R.string.widget_prefs_day_text_size), accentColor, daySizeSeekBar,
                        10));
        // Sizes are offset by 10, so progress 0 means size 10 and a stored size of 14 shows as
        // progress 4. The same 10 is passed to the progress drawable.
        daySizeSeekBar.setProgress(settings.dayTextSize - 10);
        daySizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the offset: progress 4 stores size 14.
                settings.dayTextSize = progress + 10;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupLineSize(int accentColor) {
        lineSizeSeekBar.setProgressDrawable(
                new ProgressLabelDrawable(lineSizeSeekBar.getProgressDrawable(),
                        getString(R.string.widget_prefs_line_text_size), accentColor, lineSizeSeekBar,
                        10));
        // Same offset of 10 as the day size.
        lineSizeSeekBar.setProgress(settings.lineTextSize - 10);
        lineSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.lineTextSize = progress + 10;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupShowEmptyDays() {
        // The stored flag is applied before the listener exists; from then on each toggle writes
        // straight into settings.
        showEmptyDaysCheckBox.setChecked(settings.showEmptyDays);
        showEmptyDaysCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.showEmptyDays = isChecked;
            }
        });
    }

    private void setupShowTaskWithoutDate() {
        showTaskWithoutDateCheckBox.setChecked(settings.showTasksWithoutDate);
        showTaskWithoutDateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.showTasksWithoutDate = isChecked;
            }
        });
    }

    private void setupHideToolbar() {
        // Same pattern: the box mirrors settings.hideToolbar, and later toggles update it
        // directly.
        hideToolbarCheckBox.setChecked(settings.hideToolbar);
        hideToolbarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.hideToolbar = isChecked;
            }
        });
    }

    private void setupNumberOfLines() {
        // Only one or two lines are offered, and the spinner position is the line count minus one.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
        adapter.add("1");
        adapter.add("2");
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        numberOfLinesSpinner.setAdapter(adapter);
        numberOfLinesSpinner.setSelection(settings.lineCount - 1);
        numberOfLinesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.lineCount = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected the count falls back to 2.
                settings.lineCount = 2;
            }
        });
    }

    private void setupSkin() {
        // The stored skin is the adapter position itself, so reordering these light, dark and
        // mixed entries changes which stored value each label stands for.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
        adapter.add(getString(R.string.pref_colortheme_label_light));
        adapter.add(getString(R.string.pref_colortheme_label_dark));
        adapter.add(getString(R.string.pref_colortheme_label_mixed));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        skinSpinner.setAdapter(adapter);
        skinSpinner.setSelection(settings.getThemeIndex());
        skinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                settings.setThemeIndex(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setupProfile() {
        // The first entry is the app-wide choice, paired with -1 in profileIds. Each profile then
        // adds its name to the adapter and its id at the same index.
        List<DrawerUpdater> profiles = PreferenceHelper.getProfiles();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
        adapter.add(getString(R.string.profile_as_in_the_app));
        profileIds.add(-1);
        for (DrawerUpdater profile : profiles) {
            adapter.add(profile.profileName);
            profileIds.add(profile.profileId);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);

        int feature_profiles = getResources().getInteger(R.integer.feature_profiles);
        boolean isAvailable = FeatureChecker.isAvailable(feature_profiles);
        // Without the profiles feature the spinner stays on position 0, the app-wide entry,
        // whatever profileId is stored. With it, the stored id is looked up. An id missing from
        // the list gives -1, and no selection is made.
        int position = 0;
        if (isAvailable) {
            position = profileIds.indexOf(settings.profileId);
        }
        if (position >= 0) {
            profileSpinner.setSelection(position);
        }
        DemoMark profileDemoMark = (DemoMark) findViewById(R.id.widget_prefs_profile_demo_mark);
        // At full feature level the demo mark is hidden; when the feature is unavailable the
        // spinner is disabled.
        if (FeatureChecker.getFeatureLevel(feature_profiles) == FeatureChecker.FeatureLevel.full) {
            profileDemoMark.setVisibility(View.GONE);
        } else if (!isAvailable) {
            profileSpinner.setEnabled(false);
        }
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the position back through the parallel list, so position 0 stores -1.
                settings.profileId = profileIds.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                settings.profileId = -1;
            }
        });
    }

    private void setupCalendarTextSize(int accentColor) {
        calendarSizeSeekBar.setProgressDrawable(
                new ProgressLabelDrawable(calendarSizeSeekBar.getProgressDrawable(),
                        getString(R.string.pref_textsize_title), accentColor, calendarSizeSeekBar,
                        10));
        // Same offset of 10 as the other size bars.
        calendarSizeSeekBar.setProgress(settings.calendarTextSize - 10);
        calendarSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.calendarTextSize = progress + 10;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void saveSettings() {
        // Persists the shared config under widgetId and replaces the canceled result with
        // RESULT_OK for the same id. It then asks BaseWidgetProvider to update all widgets.
        PreferenceHelper.saveWidgetSettings(widgetId, settings);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        BaseWidgetProvider.updateAllWidgets(this);
    }
}
