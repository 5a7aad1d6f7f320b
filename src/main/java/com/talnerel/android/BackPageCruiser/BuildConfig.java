package com.talnerel.android.BackPageCruiser;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
