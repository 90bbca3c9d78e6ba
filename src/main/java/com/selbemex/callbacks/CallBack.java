package com.selbemex.callbacks;

/**
 * Result of SELBEMEX.connect: success with "success" (or "forbidSimulcast") once the conference
 * accepted the join, failure with a description when the API server could not be reached.
 */
public interface CallBack {
    void success(String result);

    void failure(String reason);
}
