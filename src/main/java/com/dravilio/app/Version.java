package com.dravilio.app;

/** Release identity. */
public final class Version {

    /**
     * The data directory name Main passes to Log.init.
     */
    public static final String APP_NAME = "DraviLio";
    public static final String TITLE = "Lowpoly Realms";
    public static final String STRING = "0.5.1";

    private Version() {
    }
}
