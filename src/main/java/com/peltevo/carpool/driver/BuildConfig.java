package com.peltevo.carpool.driver;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
