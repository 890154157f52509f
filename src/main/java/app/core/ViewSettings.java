/*
 * Holds one set of display preferences (text sizes, alpha, line count, flags, profile and a theme
 * index) together with the ThemeColors bundle for that theme. setThemeIndex is the only method
 * here that keeps themeIndex and themeColors in step. The icon getters use themeIndex to pick a
 * drawable ID from this class's own three-entry arrays, which are in light, dark, mixed order.
 */
package app.core;

import ru.elvoro.organizer.trial.R;

public final class ViewSettings {
    /**
     * These are default values for the matching instance fields. Nothing in this class applies
     * them, because both constructors leave every field at Java's zero default.
     */
    public static final int DEFAULT_DAY_TEXT_SIZE = 19;
    public static final int DEFAULT_ALPHA = 240;
    public static final int DEFAULT_LINE_COUNT = 2;
    public static final int DEFAULT_LINE_TEXT_SIZE = 15;
    public static final int DEFAULT_CALENDAR_TEXT_SIZE = 15;
    /**
     * These theme index values are the positions in every three-entry icon array, both here and in
     * ThemeColors. setThemeIndex maps each one to the ThemeColors getter for the same theme.
     */
    public static final int LIGHT_THEME = 0;
    public static final int DARK_THEME = 1;
    public static final int MIXED_THEME = 2;

    public int dayTextSize;
    public int alpha;
    public boolean showEmptyDays;
    public boolean showTasksWithoutDate;
    public boolean hideToolbar;
    public int lineTextSize;
    public int calendarTextSize;


    public int profileId;
    public int lineCount;

    /**
     * This constructor leaves themeIndex at 0 (light) and themeColors null. getThemeColors
     * therefore returns null until setThemeIndex is called, while the icon getters already return
     * light drawables.
     */
    public ViewSettings() {}

    /**
     * @return the themeColors
     */
    public ThemeColors getThemeColors() {
        return themeColors;
    }

    /**
     * @return the themeIndex
     */
    public int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Writing themeIndex directly skips setThemeIndex, so themeColors is not updated. A value
     * outside 0 to 2 makes every icon getter throw ArrayIndexOutOfBoundsException.
     */
    public int themeIndex;
    public ThemeColors themeColors;

    /**
     * These are the ic_tiny_btn_ check drawables, which are separate from the ic_check_ sets in
     * ThemeColors. A view that takes check icons from here and one that takes them from
     * ThemeColors show different images.
     */
    public static final int[] checkOnIcons = new int[]{
            R.drawable.ic_tiny_btn_check_on_holo_light,
            R.drawable.ic_tiny_btn_check_on_holo_dark,
            R.drawable.ic_tiny_btn_check_on_holo_light
    };

    /**
     * @return the checkOnIcon
     */
    public int getCheckOnIcon() {
        // The getter indexes with the current themeIndex, and every icon getter below does the
        // same with its own array.
        return checkOnIcons[themeIndex];
    }

    public static final int[] checkInactiveIcons = new int[]{
            R.drawable.ic_tiny_btn_check_inactive_holo_lihgt,
            R.drawable.ic_tiny_btn_check_inactive_holo_dark,
            R.drawable.ic_tiny_btn_check_inactive_holo_lihgt
    };

    /**
     * @return the checkInactiveIcon
     */
    public int getCheckInactiveIcon() {
        return checkInactiveIcons[themeIndex];
    }

    public static final int[] checkOffIcons = new int[]{
            R.drawable.ic_tiny_btn_check_off_holo_light,
            R.drawable.ic_tiny_btn_check_off_holo_dark,
            R.drawable.ic_tiny_btn_check_off_holo_light
    };

    /**
     * @return the checkOffIcon
     */
    public int getCheckOffIcon() {
        return checkOffIcons[themeIndex];
    }

    public static final int[] priorityHighIcons = new int[]{
            R.drawable.ic_tiny_priority_high_light,
            R.drawable.ic_tiny_priority_high_dark,
            R.drawable.ic_tiny_priority_high_light
    };

    /**
     * @return the priorityHighIcon
     */
    public int getPriorityHighIcon() {
        return priorityHighIcons[themeIndex];
    }

    public static final int[] priorityLowIcons = new int[]{
            R.drawable.ic_tiny_priority_low_light,
            R.drawable.ic_tiny_priority_low_dark,
            R.drawable.ic_tiny_priority_low_light
    };

    /**
     * @return the priorityLowIcon
     */
    public int getPriorityLowIcon() {
        return priorityLowIcons[themeIndex];
    }

    public static final int[] overdueIcons = new int[]{
            R.drawable.ic_tiny_overdue_light,
            R.drawable.ic_tiny_overdue_dark,
            R.drawable.ic_tiny_overdue_light
    };

    /**
     * @return the overdueIcon
     */
    public int getOverdueIcon() {
        return overdueIcons[themeIndex];
    }

    public static final int[] repeatIcons = new int[]{
            R.drawable.ic_tiny_repeat_light,
            R.drawable.ic_tiny_repeat_dark,
            R.drawable.ic_tiny_repeat_light
    };

    /**
     * @return the repeatIcon
     */
    public int getRepeatIcon() {
        return repeatIcons[themeIndex];
    }

    public static final int[] alarmIcons = new int[]{
            R.drawable.ic_tiny_alarm_light,
            R.drawable.ic_tiny_alarm_dark,
            R.drawable.ic_tiny_alarm_light
    };

    /**
     * @return the alarmIcon
     */
    public int getAlarmIcon() {
        return alarmIcons[themeIndex];
    }

    public static final int[] birthdayIcons = new int[]{
            R.drawable.ic_tiny_birthday_light,
            R.drawable.ic_tiny_birthday_dark,
            R.drawable.ic_tiny_birthday_light
    };

    /**
     * @return the birthdayIcon
     */
    public int getBirthdayIcon() {
        return birthdayIcons[themeIndex];
    }

    /**
     * Mixed uses the dark menu icon here, as do the refresh, options, forward and backward arrays
     * below. The tiny status icons above use the light drawable for mixed.
     */
    public static final int[] addTaskIcons = new int[]{
            R.drawable.ic_menu_add_task_light,
            R.drawable.ic_menu_add_task_dark,
            R.drawable.ic_menu_add_task_dark
    };

    /**
     * @return the addTaskIcon
     */
    public int getAddTaskIcon() {
        return addTaskIcons[themeIndex];
    }

    public static final int[] addEventIcons = new int[]{
            R.drawable.ic_menu_add_event_light,
            R.drawable.ic_menu_add_event_dark,
            R.drawable.ic_menu_add_event_dark
    };

    /**
     * @return the addEventIcon
     */
    public int getAddEventIcon() {
        return addEventIcons[themeIndex];
    }

    public static final int[] refreshIcons = new int[]{
            R.drawable.ic_menu_refresh_light,
            R.drawable.ic_menu_refresh_dark,
            R.drawable.ic_menu_refresh_dark
    };

    /**
     * @return the refreshIcon
     */
    public int getRefreshIcon() {
        return refreshIcons[themeIndex];
    }

    public static final int[] optionsIcons = new int[] {
            R.drawable.ic_menu_options_light,
            R.drawable.ic_menu_options_dark,
            R.drawable.ic_menu_options_dark
    };

    /**
     * @return the optionsIcon
     */
    public int getOptionsIcon() {
        return optionsIcons[themeIndex];
    }

    public static final int[] forwardIcons = new int[]{
            R.drawable.ic_menu_forward_light,
            R.drawable.ic_menu_forward_dark,
            R.drawable.ic_menu_forward_dark
    };

    /**
     * @return the forwardIcon
     */
    public int getForwardIcon() {
        return forwardIcons[themeIndex];
    }

    public static final int[] backwardIcons = new int[]{
            R.drawable.ic_menu_backward_light,
            R.drawable.ic_menu_backward_dark,
            R.drawable.ic_menu_backward_dark
    };

    /**
     * @return the backwardIcon
     */
    public int getBackwardIcon() {
        return backwardIcons[themeIndex];
    }

    /**
     * @param themeIndex the themeIndex to set
     */
    public void setThemeIndex(final int themeIndex) {
        // The method stores the index and swaps in the matching cached ThemeColors bundle, which
        // is created on first use.
        this.themeIndex = themeIndex;
        switch (themeIndex) {
            case LIGHT_THEME:
                themeColors = ThemeColors.getLightTheme();
                break;
            case DARK_THEME:
                themeColors = ThemeColors.getDarkTheme();
                break;
            case MIXED_THEME:
                themeColors = ThemeColors.getMixedTheme();
                break;
            // Any unknown value is normalized to light. For example, setThemeIndex(5) or
            // setThemeIndex(-1) stores LIGHT_THEME (0) and the light bundle, so after this method
            // themeIndex is a valid array index.
            default:
                themeColors = ThemeColors.getLightTheme();
                this.themeIndex = LIGHT_THEME;
                break;
        }
    }

    @Override
    public String toString() {
        // Only the two boolean flags appear in the output, for example
        // isShowEmptyDays:true;isShowTasksWithoutDate:false. Sizes, alpha, theme and profile are
        // left out.
        return String.format("isShowEmptyDays:%s;isShowTasksWithoutDate:%s", this.showEmptyDays, this.showTasksWithoutDate);
    }

    /**
     * The argument is not used, so the result is the same as with the no-argument constructor.
     */
    public ViewSettings(final int ignored) {}
}
