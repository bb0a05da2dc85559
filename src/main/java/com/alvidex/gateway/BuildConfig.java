package com.alvidex.gateway;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.gateluks.gateway";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 200;
    public static final String VERSION_NAME = "2.0.0";

    /** Whether this build is set up for Firebase. */
    public static final boolean FIREBASE_CONFIGURED = true;
    /** Server base URL baked into this build. */
    public static final String SERVER_URL = "https://gateway-server.example";
    /** Branding for this build. */
    public static final String ACCENT_COLOR = "";
    public static final String LOGO_LETTER = "S";
}
