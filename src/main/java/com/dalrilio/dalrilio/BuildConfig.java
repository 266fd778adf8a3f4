package com.dalrilio.dalrilio;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalrilio.dalrilio";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "3.9";
}
