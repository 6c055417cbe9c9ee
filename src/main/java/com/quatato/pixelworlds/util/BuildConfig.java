package com.quatato.pixelworlds.util;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
