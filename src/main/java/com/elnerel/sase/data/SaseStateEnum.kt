/*
 * Four connection states; isEnabled is true only for Connecting and Connected.
 */
package com.elnerel.sase.data

enum class SaseStateEnum {
    Stopped,
    Connecting,
    Connected,
    Stopping;

    fun isEnabled(): Boolean {
        return this == Connecting || this == Connected
    }
}
