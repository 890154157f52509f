/*
 * Theme choices; allValues returns a new array in declaration order.
 */
package app.core;

public enum ThemeMode {
    LIGHT,
    DARK,
    MIXED;
    public static ThemeMode[] allValues(){
        return new ThemeMode[]{LIGHT,DARK,MIXED};
    }
}
