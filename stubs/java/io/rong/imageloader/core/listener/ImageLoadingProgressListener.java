/*
 * Stands in for the IM SDK's image loader (not served): told how much of a network image has come in (bytes).
 * Runs on the main thread.
 */
package io.rong.imageloader.core.listener;

import android.view.View;

public interface ImageLoadingProgressListener {

    void onProgressUpdate(String imageUri, View view, int current, int total);
}
