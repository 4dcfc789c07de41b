/*
 * Stand-in for the Adjust SDK's log level (com.a.a.af, names shortened by the SDK's build).
 * Only the levels the app picks.
 */
package com.a.a;

public enum af {
    VERBOSE,
    ERROR,
    ASSERT
}
