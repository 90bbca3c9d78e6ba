/*
 * Stands in for the IM SDK's image loader (not served): where its caches go.
 */
package io.rong.imageloader.utils;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** A directory of the given relative path under the app's external storage (its cache dir when there is none). */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File base = context.getExternalFilesDir(null);
        File dir = base == null ? new File(context.getCacheDir(), cacheDir) : new File(base.getParentFile(), cacheDir);
        if (!dir.exists() && !dir.mkdirs()) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
