package io.rong.imkit.picture.photoview;

import android.widget.ImageView;

/** Told of a tap on the picture; x and y are where, as fractions (0 to 1) of the picture's width and height. */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
