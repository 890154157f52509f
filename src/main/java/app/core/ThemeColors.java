/*
 * Builds per-theme bundles of resolved colors, two shared Paint objects and drawable resource IDs
 * for the light, dark and mixed themes. Each static three-element array holds one resource ID per
 * theme, and the constructor takes entry theme.ordinal() from every array. It turns color IDs into
 * ARGB ints through Resources.getColor and keeps drawable IDs as they are. The three static
 * getters build each bundle on first request and then return that same object, and forCurrentTheme
 * chooses among them from ThemeHelper's current style. Two static helpers read a single color from
 * a Context's theme attributes, with a fallback when the attribute gives none.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.TypedValue;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.ThemeHelper;
import ru.elvoro.organizer.trial.R;

/**
 * After construction only the two Paint objects can change, and any caller can change their
 * settings. One cached instance per theme is shared, so such a change reaches every later user of
 * that theme. eventColorPalette has 24 fully opaque ARGB entries (alpha byte 0xFF), indexed 0 to
 * 23, and unlike the other arrays it does not depend on the theme.
 */
public final class ThemeColors {
    /**
     * These are lazily filled caches behind getLightTheme, getDarkTheme and getMixedTheme, and
     * each stays null until the first matching call. They are public and writable. Setting one
     * back to null makes the next getter call build a new instance and read the color resources
     * again.
     */
    public static ThemeColors lightInstance = null;
    public static ThemeColors darkInstance = null;
    public static ThemeColors mixedInstance = null;

    // Палитра цветов событий
    public static final int[] eventColorPalette = new int[]{
        0xFFC2C2C2,
        0xFFD06B64,
        0xFFF83A22,
        0xFFFA573C,
        0xFFFA573C,
        0xFFFF7537,
        0xFFFFAD46,
        0xFFFAD165,
        0xFFFBE983,
        0xFFB3DC6C,
        0xFF7BD148,
        0xFF42D692,
        0xFF16A765,
        0xFF92E1C0,
        0xFF9FE1E7,
        0xFF9FC6E7,
        0xFF4986E7,
        0xFF9A9CFF,
        0xFFB99AFF,
        0xFFA47AE2,
        0xFFCD74E6,
        0xFFF691B2,
        0xFFCCA6AC,
        0xFFCABDBF,
    };

    // Ресурсы по темам: светлая, тёмная, смешанная
    public static final int[] calendarTitleColors = new int[]{
            R.color.calendarTitleColorLight,
            R.color.calendarTitleColorDark,
            R.color.calendarTitleColorLight
    };

    /**
     * Like calendarTitleColors above, this and every other per-theme array has exactly three
     * entries in light, dark, mixed order. The constructor indexes all of them with the same
     * ordinal, so a new theme needs an entry in every array. An array that is too short throws
     * ArrayIndexOutOfBoundsException during construction.
     */
    public static final int[] calendarTitleTextColors = new int[]{
            R.color.calendarTitleTextColorLight,
            R.color.calendarTitleTextColorDark,
            R.color.calendarTitleTextColorLight
    };

    public static final int[] calendarSelectedDayColors = new int[]{
            R.color.calendarSelectedDayColorLight,
            R.color.calendarSelectedDayColorDark,
            R.color.calendarSelectedDayColorLight
    };

    public static final int[] calendarTodayColors = new int[]{
            R.color.calendarTodayColorLight,
            R.color.calendarTodayColorDark,
            R.color.calendarTodayColorLight
    };

    public static final int[] calendarThisMonthDayColors = new int[]{
            R.color.calendarThisMonthDayColorLight,
            R.color.calendarThisMonthDayColorDark,
            R.color.calendarThisMonthDayColorLight
    };

    public static final int[] calendarOtherMonthDayColors = new int[]{
            R.color.calendarOtherMonthDayColorLight,
            R.color.calendarOtherMonthDayColorDark,
            R.color.calendarOtherMonthDayColorLight
    };

    public static final int[] calendarSelectedDayTextColors = new int[]{
            R.color.calendarSelectedDayTextColorLight,
            R.color.calendarSelectedDayTextColorDark,
            R.color.calendarSelectedDayTextColorLight
    };

    public static final int[] calendarTodayHolidayTextColors = new int[]{
            R.color.calendarTodayHolidayTextColorLight,
            R.color.calendarTodayHolidayTextColorDark,
            R.color.calendarTodayHolidayTextColorLight
    };

    public static final int[] calendarTodayTextColors = new int[]{
            R.color.calendarTodayTextColorLight,
            R.color.calendarTodayTextColorDark,
            R.color.calendarTodayTextColorLight
    };

    public static final int[] calendarHolidayTextColors = new int[]{
            R.color.calendarHolidayTextColorLight,
            R.color.calendarHolidayTextColorDark,
            R.color.calendarHolidayTextColorLight
    };

    public static final int[] calendarThisMonthTextColors = new int[]{
            R.color.calendarThisMonthTextColorLight,
            R.color.calendarThisMonthTextColorDark,
            R.color.calendarThisMonthTextColorLight
    };

    public static final int[] calendarOtherMonthTextColors = new int[]{
            R.color.calendarOtherMonthTextColorLight,
            R.color.calendarOtherMonthTextColorDark,
            R.color.calendarOtherMonthTextColorLight
    };

    public static final int[] dayViewNowLineColors = new int[]{
            R.color.dayViewNowLineColorLight,
            R.color.dayViewNowLineColorDark,
            R.color.dayViewNowLineColorLight
    };

    public static final int[] agendaDayLineWorkColors = new int[]{
            R.color.agendaDayLineWorkLight,
            R.color.agendaDayLineWorkDark,
            R.color.agendaDayLineWorkLight
    };

    public static final int[] agendaDayLineHolidayColors = new int[]{
            R.color.agendaDayLineHolidayLight,
            R.color.agendaDayLineHolidayDark,
            R.color.agendaDayLineHolidayLight
    };

    public static final int[] agendaDayLineWorkTodayColors = new int[]{
            R.color.agendaDayLineWorkTodayLight,
            R.color.agendaDayLineWorkTodayDark,
            R.color.agendaDayLineWorkTodayLight
    };

    public static final int[] agendaDayLineHolidayTodayColors = new int[]{
            R.color.agendaDayLineHolidayTodayLight,
            R.color.agendaDayLineHolidayTodayDark,
            R.color.agendaDayLineHolidayTodayLight
    };

    public static final int[] agendaTasksWithoutDateLineColors = new int[]{
            R.color.agendaTasksWithoutDateLineLight,
            R.color.agendaTasksWithoutDateLineDark,
            R.color.agendaTasksWithoutDateLineLight
    };

    public static final int[] calendarDividerColors = new int[]{
            R.color.calendarDividerColorLight,
            R.color.calendarDividerColorDark,
            R.color.calendarDividerColorLight
    };

    public static final int[] calendarEventBackgroundColors = new int[]{
            R.color.calendarEventBackgroundColorLight,
            R.color.calendarEventBackgroundColorDark,
            R.color.calendarEventBackgroundColorLight
    };

    public static final int[] calendarHourViewEventBackgroundColors = new int[]{
            R.color.calendarHourViewEventBackgroundColorLight,
            R.color.calendarHourViewEventBackgroundColorDark,
            R.color.calendarHourViewEventBackgroundColorLight
    };

    public static final int[] calendarBirthdayLineColors = new int[]{
            R.color.calendarBirthdayLineLight,
            R.color.calendarBirthdayLineDark,
            R.color.calendarBirthdayLineLight
    };

    public static final int[] agendaBirthdayLineColors = new int[]{
            R.color.agendaBirthdayLineColorLight,
            R.color.agendaBirthdayLineColorDark,
            R.color.agendaBirthdayLineColorLight
    };

    public static final int[] backgroundHoloColors = new int[]{
            R.color.background_holo_light,
            R.color.background_holo_dark,
            R.color.background_holo_light
    };

    /**
     * This array differs from backgroundHoloColors only in the mixed slot, which takes the dark
     * background. For the mixed theme, backgroundHoloColor therefore resolves
     * background_holo_light while backgroundHoloAltColor resolves background_holo_dark.
     */
    public static final int[] backgroundHoloAltColors = new int[]{
            R.color.background_holo_light,
            R.color.background_holo_dark,
            R.color.background_holo_dark
    };

    public static final int[] widgetBackgroundColors = new int[]{
            R.color.widgetBackgroundColorLight,
            R.color.widgetBackgroundColorDark,
            R.color.widgetBackgroundColorLight
    };

    /**
     * The mixed slot uses the dark header color, while widgetBackgroundColors keeps the light body
     * color for mixed. A mixed-theme widget therefore pairs a light body with a dark header.
     */
    public static final int[] widgetBackgroundHeaderColors = new int[]{
            R.color.widgetBackgroundHeaderColorLight,
            R.color.widgetBackgroundHeaderColorDark,
            R.color.widgetBackgroundHeaderColorDark
    };

    public static final int[] brightForegroundHoloColors = new int[]{
            R.color.bright_foreground_holo_light,
            R.color.bright_foreground_holo_dark,
            R.color.bright_foreground_holo_light
    };

    /**
     * All three slots name the same drawable, as in alertIcons, so infoIcon and alertIcon are the
     * same for every theme even though they are indexed like the others.
     */
    public static final int[] infoIcons = new int[]{
            R.drawable.ic_dialog_info,
            R.drawable.ic_dialog_info,
            R.drawable.ic_dialog_info
    };

    public static final int[] alertIcons = new int[]{
            R.drawable.ic_dialog_alert,
            R.drawable.ic_dialog_alert,
            R.drawable.ic_dialog_alert
    };

    /**
     * Mixed takes the dark entry here, unlike brightForegroundHoloColors above, whose mixed slot
     * is light.
     */
    public static final int[] brightForegroundColors = new int[]{
            R.color.bright_foreground_light,
            R.color.bright_foreground_dark,
            R.color.bright_foreground_dark
    };

    public static final int[] backlightSelectedViewColors = new int[]{
            R.color.backlightSelectedViewLight,
            R.color.backlightSelectedViewDark,
            R.color.backlightSelectedViewLight
    };

    public static final int[] dimForegroundHoloColors = new int[]{
            R.color.dim_foreground_holo_light,
            R.color.dim_foreground_holo_dark,
            R.color.dim_foreground_holo_light
    };

    public static final int[] dimForegroundDisabledHoloColors = new int[]{
            R.color.dim_foreground_disabled_holo_light,
            R.color.dim_foreground_disabled_holo_dark,
            R.color.dim_foreground_disabled_holo_light
    };

    public static final int[] checkOffIcons = new int[]{
            R.drawable.ic_check_off_holo_light,
            R.drawable.ic_check_off_holo_dark,
            R.drawable.ic_check_off_holo_light
    };

    public static final int[] checkOnIcons = new int[]{
            R.drawable.ic_check_on_holo_light,
            R.drawable.ic_check_on_holo_dark,
            R.drawable.ic_check_on_holo_light
    };

    public static final int[] checkInactiveIcons = new int[]{
            R.drawable.ic_check_inactive_holo_light,
            R.drawable.ic_check_inactive_holo_dark,
            R.drawable.ic_check_inactive_holo_light
    };

    public static final int[] priorityHighIcons = new int[]{
            R.drawable.ic_tiny_priority_high_light,
            R.drawable.ic_tiny_priority_high_dark,
            R.drawable.ic_tiny_priority_high_light
    };

    public static final int[] priorityLowIcons = new int[]{
            R.drawable.ic_tiny_priority_low_light,
            R.drawable.ic_tiny_priority_low_dark,
            R.drawable.ic_tiny_priority_low_light
    };

    public static final int[] overdueIcons = new int[]{
            R.drawable.ic_tiny_overdue_light,
            R.drawable.ic_tiny_overdue_dark,
            R.drawable.ic_tiny_overdue_light
    };

    public static final int[] repeatIcons = new int[]{
            R.drawable.ic_tiny_repeat_light,
            R.drawable.ic_tiny_repeat_dark,
            R.drawable.ic_tiny_repeat_light
    };

    public static final int[] alarmIcons = new int[]{
            R.drawable.ic_tiny_alarm_light,
            R.drawable.ic_tiny_alarm_dark,
            R.drawable.ic_tiny_alarm_light
    };

    /**
     * This array holds the same three drawables as repeatIcons, so repeatIconSecond always equals
     * repeatIcon.
     */
    public static final int[] repeatIconsSecond = new int[]{
            R.drawable.ic_tiny_repeat_light,
            R.drawable.ic_tiny_repeat_dark,
            R.drawable.ic_tiny_repeat_light
    };

    public static final int[] birthdayIcons = new int[]{
            R.drawable.ic_tiny_birthday_light,
            R.drawable.ic_tiny_birthday_dark,
            R.drawable.ic_tiny_birthday_light
    };

    public static final int[] lockIcons = new int[]{
            R.drawable.ic_tiny_lock_light,
            R.drawable.ic_tiny_lock_dark,
            R.drawable.ic_tiny_lock_light
    };

    public static final int[] tabletBackgrounds = new int[]{
            R.drawable.tablet_background_light,
            R.drawable.tablet_background_dark,
            R.drawable.tablet_background_light
    };

    /**
     * The light and mixed slots take the black balloon and the dark slot takes the white one. The
     * left and right variants below follow the same pattern.
     */
    public static final int[] balloonBackgrounds = new int[]{
            R.drawable.balloon_black,
            R.drawable.balloon_white,
            R.drawable.balloon_black
    };

    public static final int[] balloonLeftBackgrounds = new int[]{
            R.drawable.balloon_black_left,
            R.drawable.balloon_white_left,
            R.drawable.balloon_black_left
    };

    public static final int[] balloonRightBackgrounds = new int[]{
            R.drawable.balloon_black_right,
            R.drawable.balloon_white_right,
            R.drawable.balloon_black_right
    };

    /**
     * The light and mixed slots name the _dark drawable and the dark slot names the _light one.
     * addEventIcons below is arranged the same way.
     */
    public static final int[] addTaskIcons = new int[]{
            R.drawable.ic_line_add_task_dark,
            R.drawable.ic_line_add_task_light,
            R.drawable.ic_line_add_task_dark
    };

    public static final int[] addEventIcons = new int[]{
            R.drawable.ic_line_add_event_dark,
            R.drawable.ic_line_add_event_light,
            R.drawable.ic_line_add_event_dark
    };

    /**
     * These fields hold resolved ARGB color values, not resource IDs, so callers can pass them
     * straight to color setters such as Paint.setColor.
     */
    public final int titleColor;
    public final int titleTextColor;
    public final int selectedDayColor;
    public final int todayColor;
    public final int thisMonthDayColor;
    public final int otherMonthDayColor;
    public final int selectedDayTextColor;
    public final int todayHolidayTextColor;
    public final int todayTextColor;
    public final int holidayTextColor;
    public final int thisMonthTextColor;
    public final int otherMonthTextColor;
    public final int dayViewNowLineColor;
    public final int dividerColor;
    public final int eventBackgroundColor;
    public final int hourViewEventBackgroundColor;
    public final int agendaDayLineWorkColor;
    public final int agendaDayLineHolidayColor;
    public final int agendaDayLineWorkTodayColor;
    public final int agendaDayLineHolidayTodayColor;
    public final int agendaTasksWithoutDateLineColor;
    public final int calendarBirthdayLineColor;
    public final int agendaBirthdayLineColor;

    public final int backgroundHoloColor;
    public final int backgroundHoloAltColor;
    public final int widgetBackgroundColor;
    public final int widgetBackgroundHeaderColor;
    public final int brightForegroundHoloColor;

    public final Paint dividerPaint;
    public final Paint fillPaint;

    /**
     * infoIcon, alertIcon and the icon and background fields that follow hold drawable resource
     * IDs, which the caller loads. brightForegroundColor and backlightSelectedViewColor in this
     * group are resolved colors.
     */
    public final int infoIcon;
    public final int alertIcon;
    public final int brightForegroundColor;
    public final int backlightSelectedViewColor;
    public final int checkOffIcon;
    public final int checkOnIcon;
    public final int checkInactiveIcon;
    public final int priorityHighIcon;
    public final int priorityLowIcon;
    public final int overdueIcon;
    public final int repeatIcon;
    public final int alarmIcon;
    public final int repeatIconSecond;
    public final int birthdayIcon;
    public final int lockIcon;

    public final int tabletBackground;
    public final int balloonBackground;
    public final int balloonLeftBackground;
    public final int balloonRightBackground;

    public final int addTaskIcon;
    public final int addEventIcon;

    public final int dimForegroundHoloColor;
    public final int dimForegroundDisabledHoloColor;

    /**
     * The constructor reads every per-theme resource for one theme in a single pass. The lookups
     * go through OrganizerApplication.getContext(), so it can run only once that returns a context
     * whose resources contain these IDs. Resources.getColor throws Resources.NotFoundException for
     * an unknown ID, so a failing lookup aborts the whole construction and no partly filled
     * instance is returned.
     */
    public ThemeColors(final ThemeMode theme) {
        // The ordinal is the array index, so ThemeMode's constants must be declared in the arrays'
        // order: light, dark, mixed. Example: if MIXED is the third constant, its ordinal 2 makes
        // widgetBackgroundHeaderColor resolve widgetBackgroundHeaderColorDark while
        // widgetBackgroundColor resolves widgetBackgroundColorLight.
        final int themeIndex = theme.ordinal();
        final Resources res = OrganizerApplication.getContext().getResources();

        this.titleColor = res.getColor(calendarTitleColors[themeIndex]);
        this.titleTextColor = res.getColor(calendarTitleTextColors[themeIndex]);
        this.selectedDayColor = res.getColor(calendarSelectedDayColors[themeIndex]);
        this.todayColor = res.getColor(calendarTodayColors[themeIndex]);
        this.thisMonthDayColor = res.getColor(calendarThisMonthDayColors[themeIndex]);
        this.otherMonthDayColor = res.getColor(calendarOtherMonthDayColors[themeIndex]);
        this.selectedDayTextColor = res.getColor(calendarSelectedDayTextColors[themeIndex]);
        this.todayHolidayTextColor = res.getColor(calendarTodayHolidayTextColors[themeIndex]);
        this.todayTextColor = res.getColor(calendarTodayTextColors[themeIndex]);
        this.holidayTextColor = res.getColor(calendarHolidayTextColors[themeIndex]);
        this.thisMonthTextColor = res.getColor(calendarThisMonthTextColors[themeIndex]);
        this.otherMonthTextColor = res.getColor(calendarOtherMonthTextColors[themeIndex]);
        this.dayViewNowLineColor = res.getColor(dayViewNowLineColors[themeIndex]);
        this.dividerColor = res.getColor(calendarDividerColors[themeIndex]);
        this.eventBackgroundColor = res.getColor(calendarEventBackgroundColors[themeIndex]);
        this.hourViewEventBackgroundColor = res.getColor(calendarHourViewEventBackgroundColors[themeIndex]);
        this.agendaDayLineWorkColor = res.getColor(agendaDayLineWorkColors[themeIndex]);
        this.agendaDayLineHolidayColor = res.getColor(agendaDayLineHolidayColors[themeIndex]);
        this.agendaDayLineWorkTodayColor = res.getColor(agendaDayLineWorkTodayColors[themeIndex]);
        this.agendaDayLineHolidayTodayColor = res.getColor(agendaDayLineHolidayTodayColors[themeIndex]);
        this.agendaTasksWithoutDateLineColor = res.getColor(agendaTasksWithoutDateLineColors[themeIndex]);
        this.calendarBirthdayLineColor = res.getColor(calendarBirthdayLineColors[themeIndex]);
        this.agendaBirthdayLineColor = res.getColor(agendaBirthdayLineColors[themeIndex]);

        this.backgroundHoloColor = res.getColor(backgroundHoloColors[themeIndex]);
        this.backgroundHoloAltColor = res.getColor(backgroundHoloAltColors[themeIndex]);
        this.widgetBackgroundColor = res.getColor(widgetBackgroundColors[themeIndex]);
        this.widgetBackgroundHeaderColor = res.getColor(widgetBackgroundHeaderColors[themeIndex]);
        this.brightForegroundHoloColor = res.getColor(brightForegroundHoloColors[themeIndex]);
        // This paint draws a one-pixel stroke in dividerColor with no anti-aliasing. It must stay
        // after the dividerColor assignment above, because setColor reads that field.
        this.dividerPaint = new Paint();
        this.dividerPaint.setStrokeWidth(1);
        this.dividerPaint.setColor(this.dividerColor);
        // Only anti-aliasing is set here and the color stays at Paint's default, so callers must
        // set their own color before drawing with this shared paint.
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Icon and background IDs are copied without going through Resources, so a wrong drawable
        // ID fails only later, when a caller loads it.
        this.infoIcon = infoIcons[themeIndex];
        this.alertIcon = alertIcons[themeIndex];
        this.brightForegroundColor = res.getColor(brightForegroundColors[themeIndex]);
        this.backlightSelectedViewColor = res.getColor(backlightSelectedViewColors[themeIndex]);
        this.checkOffIcon = checkOffIcons[themeIndex];
        this.checkOnIcon = checkOnIcons[themeIndex];
        this.checkInactiveIcon = checkInactiveIcons[themeIndex];
        this.priorityHighIcon = priorityHighIcons[themeIndex];
        this.priorityLowIcon = priorityLowIcons[themeIndex];
        this.overdueIcon = overdueIcons[themeIndex];
        this.repeatIcon = repeatIcons[themeIndex];
        this.alarmIcon = alarmIcons[themeIndex];
        this.repeatIconSecond = repeatIconsSecond[themeIndex];
        this.birthdayIcon = birthdayIcons[themeIndex];
        this.lockIcon = lockIcons[themeIndex];
        this.tabletBackground = tabletBackgrounds[themeIndex];
        this.balloonBackground = balloonBackgrounds[themeIndex];
        this.balloonLeftBackground = balloonLeftBackgrounds[themeIndex];
        this.balloonRightBackground = balloonRightBackgrounds[themeIndex];
        this.addTaskIcon = addTaskIcons[themeIndex];
        this.addEventIcon = addEventIcons[themeIndex];
        this.dimForegroundHoloColor = res.getColor(dimForegroundHoloColors[themeIndex]);
        this.dimForegroundDisabledHoloColor = res.getColor(dimForegroundDisabledHoloColors[themeIndex]);
    }

    /**
     * The dark bundle is built on the first call, and later calls return the same cached object.
     * The light and mixed getters below work the same way with their own fields.
     */
    public static ThemeColors getDarkTheme() {
        if (darkInstance == null) {
            darkInstance = new ThemeColors(ThemeMode.DARK);
        }
        return darkInstance;
    }

    public static ThemeColors getLightTheme() {
        if (lightInstance == null) {
            lightInstance = new ThemeColors(ThemeMode.LIGHT);
        }
        return lightInstance;
    }

    public static ThemeColors getMixedTheme() {
        if (mixedInstance == null) {
            mixedInstance = new ThemeColors(ThemeMode.MIXED);
        }
        return mixedInstance;
    }

    /**
     * The light style is checked first, through ThemeHelper.getCurrentTheme(). Otherwise the
     * ThemeHelper.currentTheme field chooses between dark (Theme_Organizer) and mixed
     * (Theme_Organizer_Mixed). Any other style ID falls back to the light bundle, so one of the
     * three cached bundles is returned for every style ID.
     */
    public static ThemeColors forCurrentTheme() {
        if (ThemeHelper.getCurrentTheme() == R.style.Theme_Organizer_Light) {
            return getLightTheme();
        }
        final int currentTheme = ThemeHelper.currentTheme;
        if (currentTheme == R.style.Theme_Organizer) {
            return getDarkTheme();
        } else if (currentTheme == R.style.Theme_Organizer_Mixed) {
            return getMixedTheme();
        } else {
            return getLightTheme();
        }
    }

    /**
     * The method resolves android.R.attr.textColorPrimary through Context.obtainStyledAttributes,
     * passing the data field of a new TypedValue as the style resource ID. When that attribute
     * gives no color, it falls back to R.color.defaultTextColor. The TypedArray is recycled before
     * returning, and only the plain int result is kept.
     */
    public static int getPrimaryTextColor(final Context c) {
        final TypedValue tv = new TypedValue();
        final int[] attr_id = { android.R.attr.textColorPrimary };
        final TypedArray ta = c.obtainStyledAttributes(tv.data, attr_id);
        final int c_id = R.color.defaultTextColor;
        final Resources res = c.getResources();
        // TypedArray.getColor returns the fallback for index 0 only when that attribute has no
        // value. The fallback is resolved before the call, so R.color.defaultTextColor must exist
        // even when it ends up unused.
        final int result = ta.getColor(0, res.getColor(c_id));
        // The array is recycled after the color is read, and ta must not be read after this call.
        ta.recycle();
        return result;
    }

    // Метод для разрешения цветов темы из атрибутов
    public static int resolveThemeColor(final Context context, final int attr) {
        // The method looks up one attribute on the context's current theme and returns it as a
        // color. Example: for an attribute the theme does not set, getColor falls back to
        // 0x00000000, which is fully transparent. A zero result can therefore mean either a
        // missing attribute or a transparent color.
        final int[] attrs = new int[] { attr };
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs);
        final int color = a.getColor(0, 0x00000000);
        a.recycle();
        return color;
    }
}
