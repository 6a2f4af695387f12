package com.prirovex.bms;

/** Build constants. This build carries no developer tools (see DevTools). */
public final class BuildConfig {
    private BuildConfig() {
    }

    public static final boolean DEBUG = false;
}
