package com.meldebex.happyhotel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
