/*
 * Holds the app theme choice in a static field, starting as the light theme; it lives only for the
 * process and is not saved.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;

public class ThemeHelper {
    public static final int THEME_LIGHT = R.style.Theme_Organizer_Light;
    public static final int THEME_DEFAULT = R.style.Theme_Organizer;
    public static final int THEME_MIXED = R.style.Theme_Organizer_Mixed;

    public static int currentTheme = THEME_LIGHT;

    public static int getCurrentTheme() {
        return currentTheme;
    }

    public static void setCurrentTheme(int theme) {
        currentTheme = theme;
    }
}
