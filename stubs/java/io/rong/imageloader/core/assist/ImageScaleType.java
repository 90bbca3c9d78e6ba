/*
 * Stands in for the IM SDK's image loader (not served): how a loaded image is scaled. NONE: decoded at full size.
 */
package io.rong.imageloader.core.assist;

public enum ImageScaleType {
    NONE
}
