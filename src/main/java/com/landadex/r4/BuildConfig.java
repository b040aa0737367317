package com.landadex.r4;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
