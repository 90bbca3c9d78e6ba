package io.rong.imkit.manager;

import android.net.Uri;

/** Told when a voice recording starts playing, is stopped, or plays to its end. */
public interface IAudioPlayListener {
    void onStart(Uri uri);

    void onStop(Uri uri);

    void onComplete(Uri uri);
}
