/*
 * Static string helpers for the JS bridge: splitting a dotted method name, and cutting a URI down
 * to scheme, authority and path.
 */
package com.brivario.microapplication.sdk.web.jsbridge;

import android.net.Uri;

public class Utils {
    public static String[] parseNamespace(String method) {
        // Splits at the last dot: "a.b.c" gives {"a.b", "c"}, and "foo" gives {"", "foo"}.
        int pos = method.lastIndexOf('.');
        String namespace = "";
        if (pos != -1) {
            namespace = method.substring(0, pos);
            method = method.substring(pos + 1);
        }
        return new String[]{namespace, method};
    }

    public static String getNoParamUrl(Uri uri) {
        if (uri == null) {
            return "";
        } else {
            return uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        }
    }
}
