package com.belrimex.yourcityfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
