package com.jalrovan.rvetb;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
