/*
 * Runnable that logs "delete profileId" and then passes its owner d, the profile id and the
 * callback to d.access$8700 with operation code 2.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

final class f implements Runnable {
    final d c;
    final String a;
    final IPushRequestCallback b;

    f(d owner, String profileId, IPushRequestCallback callback) {
        this.c = owner;
        this.a = profileId;
        this.b = callback;
    }

    @Override
    public final void run() {
        u.b("delete profileId");
        d.access$8700(c, a, b, 2);
    }
}
