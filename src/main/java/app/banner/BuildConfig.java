package app.banner;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "yr.adbanner";
    public static final String BUILD_TYPE = "release";
}
