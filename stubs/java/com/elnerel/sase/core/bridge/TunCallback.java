/*
 * Stand-in for the callback interface of the zero-trust SDK's native tunnel core binding (not served: a native
 * library). The core calls it for each socket it opens, so the VPN service can exempt that socket from the VPN.
 */
package com.elnerel.sase.core.bridge;

public interface TunCallback {
    void protect(int fd);
}
