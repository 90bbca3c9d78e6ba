/*
 * Stands in for the IM SDK's image loader (not served): how one load runs: whether the result goes to the memory
 * and disk caches, the scale, the bitmap config and whether EXIF rotation is applied.
 */
package io.rong.imageloader.core;

import android.graphics.Bitmap;

import io.rong.imageloader.core.assist.ImageScaleType;

public final class DisplayImageOptions {

    final boolean cacheInMemory;
    final boolean cacheOnDisk;
    final ImageScaleType imageScaleType;
    final Bitmap.Config bitmapConfig;
    final boolean considerExifParams;

    private DisplayImageOptions(Builder builder) {
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        imageScaleType = builder.imageScaleType;
        bitmapConfig = builder.bitmapConfig;
        considerExifParams = builder.considerExifParams;
    }

    static DisplayImageOptions defaults() {
        return new Builder().build();
    }

    public static class Builder {
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        /**
         * Starts at NONE here, where the library's builder starts at IN_SAMPLE_POWER_OF_2, and the
         * stub's ImageLoader never reads this field.
         */
        private ImageScaleType imageScaleType = ImageScaleType.NONE;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private boolean considerExifParams;

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public Builder considerExifParams(boolean considerExifParams) {
            this.considerExifParams = considerExifParams;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
