package com.selbemex.callbacks;

/**
 * The SDK's general callback. What args hold depends on the call: for HTTP requests args[0] is the
 * status code and args[1] the body; for media calls, the stream and track ids or a result map.
 */
public interface VCCallback {
    void invoke(Object... args);
}
