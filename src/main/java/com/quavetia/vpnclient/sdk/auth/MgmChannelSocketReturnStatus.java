package com.quavetia.vpnclient.sdk.auth;

/**
 * Why the management channel's socket returned, which decides what it does next.
 */
public enum MgmChannelSocketReturnStatus {
    /** Nothing has happened yet. */
    SOCKET_DEFAULT,
    /** Connected and authorised. */
    SOCKET_SUCCESS,
    /** Reconnecting from inside the SDK (after an error). */
    SOCKET_INSIDE_RECONNECT,
    /** Reconnecting because the app came back to the foreground. */
    SOCKET_INSIDE_BACK_TO_FORE,
    /** Closed on purpose (logout or stop). */
    SOCKET_ACTIVE_SHUTDOWN,
    /** The server ended the session of the user. */
    SOCKET_SERVICE_INTERRUPT_USER
}
