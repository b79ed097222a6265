package com.renvavik.android;

/**
 * Automatic generated class
 */
public final class BuildConfig {

    public static final int VERSION_CODE = 271;

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rhythm401.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "rhythm401";
    public static final String VERSION_NAME = "1.7.7";
}
