package com.obvaren.fishlobby;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obvaren.fishlobby.partner.jp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20261214;
    public static final String VERSION_NAME = "0.3.3";
    public static final String ALLOWED_VENDOR_HOSTS = "games.vendor-one.example,cdn.vendor-two.example";
}
