/*
 * Lazily builds one process-wide EglBase with a plain config, trying EGL14 first and EGL10 if that
 * fails, and caches it in a static field. If both attempts fail it logs the last error and leaves
 * the cache null, so the next call tries again.
 */
package com.selbemex.webrtc;

import android.util.Log;

import org.webrtc.EglBase;

public class EglUtils {
    private static EglBase rootEglBase;

    /**
     * Synchronized so that concurrent first callers build at most one instance.
     */
    public static synchronized EglBase getRootEglBase() {
        if (rootEglBase == null) {
            int[] configurationAttributes = EglBase.CONFIG_PLAIN;
            RuntimeException error = null;
            EglBase eglBase = null;
            try {
                eglBase = EglBase.createEgl14(configurationAttributes);
            } catch (RuntimeException e) {
                error = e;
            }
            // Fall back to EGL10 when EGL14 is unavailable
            if (null == eglBase) {
                try {
                    eglBase = EglBase.createEgl10(configurationAttributes);
                } catch (RuntimeException e) {
                    error = e;
                }
            }
            if (null == eglBase) {
                Log.e(EglUtils.class.getName(), "Failed to create EglBase", error);
            } else {
                rootEglBase = eglBase;
            }
        }
        return rootEglBase;
    }

    public static EglBase.Context getRootEglBaseContext() {
        EglBase eglBase = getRootEglBase();
        // Null when no EglBase could be created, rather than throwing.
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }
}
