package com.pelvanix.common;

/**
 * The wall clock of the back end.
 */
public class Clock {
    private static final Clock INSTANCE = new Clock();

    public static Clock instance() {
        return INSTANCE;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
