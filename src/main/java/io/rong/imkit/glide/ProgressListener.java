package io.rong.imkit.glide;

/** Told how far a picture's download has come, in percent (0 to 100). */
public interface ProgressListener {
    void onProgress(int progress);
}
