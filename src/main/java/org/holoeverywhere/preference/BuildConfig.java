package org.holoeverywhere.preference;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
