/*
 * Stand-in for the Adjust SDK's configuration (com.a.a.g, names shortened by the SDK's build):
 * app token, environment ("production" or "sandbox") and log level, handed to e.a(g).
 */
package com.a.a;

import android.content.Context;

public class g {

    final String packageName;
    final String appToken;
    final String environment;
    af logLevel = af.ERROR;

    public g(Context context, String appToken, String environment) {
        this.packageName = context.getPackageName();
        this.appToken = appToken;
        this.environment = environment;
    }

    /** Sets the log level. */
    public void a(af level) {
        this.logLevel = level;
    }
}
