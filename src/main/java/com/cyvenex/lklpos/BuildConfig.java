package com.cyvenex.lklpos;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyvenex.lklpos";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.7.0";
    public static final int VERSION_CODE = 150;
}
