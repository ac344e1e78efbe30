package com.ixvavik.war;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
