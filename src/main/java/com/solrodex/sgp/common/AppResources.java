/*
 * Finds resources of the running package by name through Resources.getIdentifier, and derives a
 * few settings from string resources. These are an integer id parsed from "SVNO" and two boolean
 * flags that are read once and cached. Every lookup uses the context's package name. A name with
 * no resource yields id 0, which the methods turn into null, 0 or false.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/*
 * Looks up the resources of this package by name.
 */
public class AppResources {

    private static final String logTag = AppResources.class.getSimpleName();
    private Context context = null;
    private Resources resources = null;
    private Boolean fabricMode = null;
    private Boolean debugMode = null;

    public AppResources(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    /**
     * Returns null when no string resource has that name. The resources field is fetched again if
     * it is null.
     */
    public String getStringResource(String name) {
        String value = null;
        if (resources == null) {
            resources = context.getResources();
        }
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        if (id > 0) {
            value = resources.getString(id);
        }
        return value;
    }
    public Drawable getDrawableResource(String name) {
        Drawable d = null;
        int id = getResourceId(name, "drawable");
        if(id > 0) {
            d = resources.getDrawable(id);
        }
        return d;
    }
    public int getResourceId(String name, String resourceType) {
        return resources.getIdentifier(
                name,
                resourceType,
                context.getPackageName());
    }

    /**
     * Parses the "SVNO" string as an int. A missing resource or non-numeric text such as "abc"
     * yields 0, so isSvnoZero is true in those cases too.
     */
    public int getCarrierId() {
        int id = 0;
        String value = getStringResource("SVNO");
        if (value != null) {
            try {
                id = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                // nop.
            }
        }

        return id;
    }
    /**
     * Reads "FABRIC_MODE" on the first call only and caches it, so later calls never look again.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" count as
     * false.
     */
    public boolean isFabricMode() {
        if (fabricMode == null) {
            String modeName = getStringResource("FABRIC_MODE");
            fabricMode = (modeName != null) ? new Boolean(Boolean.parseBoolean(modeName)) : new Boolean(false);
        }
        return fabricMode.booleanValue();
    }
    /**
     * Same caching and parsing as isFabricMode, applied to "DEBUG_MODE".
     */
    public boolean isDebugMode() {
        if (debugMode == null) {
            String modeName = getStringResource("DEBUG_MODE");
            debugMode = (modeName != null) ? new Boolean(Boolean.parseBoolean(modeName)) : new Boolean(false);
        }
        return debugMode.booleanValue();
    }
    public boolean isSvnoZero() { return (getCarrierId() == 0); } 
    public boolean isSvnoTwo() { return (getCarrierId() == 2); } 

    /**
     * Uses the context argument, not the stored one, and returns 0 when the package info cannot be
     * found.
     */
    public int getAppIconResId(Context context) {
        Integer iconResId = 0;
        try {
            iconResId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore.
        }
        return iconResId;
    }
}
