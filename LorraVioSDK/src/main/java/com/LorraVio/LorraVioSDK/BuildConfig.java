package com.LorraVio.LorraVioSDK;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
