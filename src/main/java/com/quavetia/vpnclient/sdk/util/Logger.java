/*
 * Writes to the Android log under one fixed tag, joining variable arguments into a single message;
 * debug output goes through d and errors through e.
 */
package com.quavetia.vpnclient.sdk.util;

import android.util.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Logger {
    public static final String TAG_START = "ztna_android";

    public static void d(Object... args) {

        // String.valueOf turns null arguments into "null" instead of failing.
        Log.d(TAG_START, Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" ")));
    }

    public static void d(String... args) {

        Log.d(TAG_START, String.join(" ", args));
    }

    public static void e(String message) {
        Log.e(TAG_START, message);
    }

    public static void e(String message, String... message1) {
        // The extra strings are appended in list form, e.g. "failed, [a, b]".
        Log.e(TAG_START, message + ", " + Arrays.asList(message1));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG_START, message, throwable);
    }
}
