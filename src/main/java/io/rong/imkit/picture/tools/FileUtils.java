package io.rong.imkit.picture.tools;

import io.rong.imkit.picture.config.PictureMimeType;

/** File helpers of the picture picker. */
public final class FileUtils {

    private FileUtils() {
    }

    /** Whether the address or path names a picture (by its ending). */
    public static boolean isImage(String path) {
        switch (PictureMimeType.getLastImgType(path)) {
            case ".jpg":
            case ".jpeg":
            case ".png":
            case ".gif":
            case ".webp":
            case ".bmp":
            case ".heic":
                return true;
            default:
                return false;
        }
    }

    /** Whether the address or path names a GIF. */
    public static boolean isGifPic(String path) {
        return ".gif".equals(PictureMimeType.getLastImgType(path));
    }
}
