/*
 * Stand-in for the Adjust SDK's log level (com.adjust.sdk.LogLevel).
 * Only the levels the app picks.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    ERROR,
    ASSERT
}
