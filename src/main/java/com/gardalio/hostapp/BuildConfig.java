package com.gardalio.hostapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.luggageapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "luggage";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";

    public static final String COMPANY_NAME = "Sample Coach Lines";
    public static final String PORTAL_TYPE = "luggage";
    /** The Java system property portal.url points the app at another server, such as a stand-in. */
    public static final String PORTAL_URL = System.getProperty("portal.url", "https://portal.example/luggage/");
}
