/*
 * Single-method listener that receives an integer progress value as an operation advances.
 */
package io.rong.imkit.rcelib.net;

public interface ProgressCallback {
    public void onProgress(int progress);
}
