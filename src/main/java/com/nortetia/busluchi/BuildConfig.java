package com.nortetia.busluchi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
