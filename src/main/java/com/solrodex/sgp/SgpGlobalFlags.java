/*
 * Holds one process-wide mutable boolean flag, false until code sets it.
 */
package com.solrodex.sgp;

public class SgpGlobalFlags {
    public static boolean enabled = false;

    public SgpGlobalFlags() {
    }
}
