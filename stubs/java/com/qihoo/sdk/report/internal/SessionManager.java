/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): the report session,
 * one id per process run.
 */
package com.qihoo.sdk.report.internal;

import android.content.Context;

import java.util.UUID;

public final class SessionManager {

    private static final String SESSION_ID = UUID.randomUUID().toString();

    private SessionManager() {
    }

    public static String getSessionId(Context ctx) {
        return SESSION_ID;
    }
}
