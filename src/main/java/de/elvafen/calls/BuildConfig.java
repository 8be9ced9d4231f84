package de.elvafen.calls;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.elvafen.calls";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 100000;
}
