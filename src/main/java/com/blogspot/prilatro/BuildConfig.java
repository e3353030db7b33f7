package com.blogspot.prilatro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
