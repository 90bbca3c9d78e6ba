/*
 * Runnable that logs "delete all profileIds" and calls d.access$8700 with its owner, an empty
 * string as the profile id, the callback and code 3.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

final class g implements Runnable {
    final d b;
    final IPushRequestCallback a;

    g(d owner, IPushRequestCallback callback) {
        this.b = owner;
        this.a = callback;
    }

    @Override
    public final void run() {
        u.b("delete all profileIds");
        d.access$8700(b, "", a, 3);
    }
}
