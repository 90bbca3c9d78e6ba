// Stand-in for part of the vivo push SDK (com.vivo.push.d.d, an obfuscated name; not served): keeps the app's
// profile ids. The SDK's own tasks e, f and g of this package hand their requests to it: 1 adds an id, 2 deletes
// one, 3 deletes all. Without a vivo push service the ids stay on this device.
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;

import java.util.LinkedHashSet;
import java.util.Set;

final class d {

    /**
     * The request needs a profile id and got none.
     */
    private static final int ERROR_EMPTY_ID = 8001;
    /**
     * The operation code is none of 1, 2 and 3.
     */
    private static final int ERROR_OPERATION = 8002;

    private final Set<String> profileIds = new LinkedHashSet<>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    static void access$8700(d owner, String profileId, IPushRequestCallback callback, int operation) {
        Integer error = null;
        synchronized (owner.profileIds) {
            switch (operation) {
                case 1:
                case 2:
                    if (profileId == null || profileId.isEmpty()) {
                        error = ERROR_EMPTY_ID;
                    } else if (operation == 1) {
                        owner.profileIds.add(profileId);
                    } else {
                        owner.profileIds.remove(profileId);
                    }
                    break;
                case 3:
                    owner.profileIds.clear();
                    break;
                default:
                    error = ERROR_OPERATION;
                    break;
            }
        }
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(null);
        }
    }
}
