/*
 * Provides string helpers for splitting bridge method names and for stripping the query and
 * fragment from a Uri.
 */
package com.brivario.microapplication.sdk.util;

import android.net.Uri;

public class Utils {

    /**
     * Splits at the last dot, so "a.b.c" gives {"a.b", "c"}, and a name without a dot gives an
     * empty namespace and the name unchanged. method must be non-null.
     */
    public static String[] parseNamespace(String method) {
        int namespaceSeparatorIndex = method.lastIndexOf('.');
        String namespace = "";

        if (namespaceSeparatorIndex != -1) {
            namespace = method.substring(0, namespaceSeparatorIndex);
            method = method.substring(namespaceSeparatorIndex + 1);
        }
        return new String[] {namespace, method};
    }

    public static String getNoParamUrl(Uri uri){
        return uri == null ? "" : uri.getScheme()+"://"+ uri.getHost()+(uri.getPort() != -1 ? ":"+uri.getPort() : "")+uri.getPath();
    }
}
