/*
 * Stands in for the IM SDK's image loader (not served): the files of loaded network images, by image URI.
 */
package io.rong.imageloader.cache.disc;

import java.io.File;

public interface DiskCache {

    /** The cached file of the image, or null when it isn't cached. */
    File get(String imageUri);

    boolean remove(String imageUri);
}
