package com.quatato.androidkeyboard;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
