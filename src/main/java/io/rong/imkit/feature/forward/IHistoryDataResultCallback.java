package io.rong.imkit.feature.forward;

/** The result of loading a page of a conversation's history; null when it could not be loaded. */
public interface IHistoryDataResultCallback<T> {
    void onResult(T data);
}
