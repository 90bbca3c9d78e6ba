/*
 * Two tunnel modes, VPNGlobal and VPNLocal, with no attached data or behavior.
 */
package com.elnerel.sase.data

enum class SaseTunnelMode {
    VPNGlobal, VPNLocal
}
