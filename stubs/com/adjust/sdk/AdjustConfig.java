/*
 * Stand-in for the Adjust SDK's configuration (com.adjust.sdk.AdjustConfig):
 * app token, environment ("production" or "sandbox") and log level, handed to Adjust.onCreate.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    final String packageName;
    final String appToken;
    final String environment;
    /**
     * Starts at ERROR here, whereas the Adjust SDK defaults to INFO.
     */
    LogLevel logLevel = LogLevel.ERROR;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.packageName = context.getPackageName();
        this.appToken = appToken;
        this.environment = environment;
    }

    /** Sets the log level. */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
}
