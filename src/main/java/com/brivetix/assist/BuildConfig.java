package com.brivetix.assist;

/**
 * Build-time configuration values.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "com.brivetix.assist";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0-vm";

    /** Base URL of the server this app talks to; the system property assist.server overrides it. */
    public static final String SERVER_URL = System.getProperty("assist.server", "http://10.20.10.45:8080");
}
