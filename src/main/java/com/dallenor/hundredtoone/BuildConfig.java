package com.dallenor.hundredtoone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
