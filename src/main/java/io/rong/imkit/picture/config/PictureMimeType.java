package io.rong.imkit.picture.config;

import android.text.TextUtils;

import java.util.Locale;

/** Which media the picker lists, and the mime type of a picture or video by its file name. */
public final class PictureMimeType {

    private PictureMimeType() {
    }

    /** Pictures and videos. */
    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }

    /** "image/jpeg", "image/png", "image/gif", "video/mp4" … by the path's ending (pictures are "image/jpeg" by default). */
    public static String getImageMimeType(String path) {
        String ending = ending(path);
        switch (ending) {
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            case "heic":
                return "image/heic";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gp";
            case "mov":
                return "video/quicktime";
            case "avi":
                return "video/avi";
            case "mkv":
                return "video/x-matroska";
            default:
                return "image/jpeg";
        }
    }

    public static boolean eqImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean eqVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video");
    }

    public static boolean isGif(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).contains("gif");
    }

    /** The picture's ending with its dot, as ".png" (".png" when it has none). */
    public static String getLastImgType(String path) {
        String ending = ending(path);
        return TextUtils.isEmpty(ending) ? ".png" : "." + ending;
    }

    private static String ending(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        return dot > slash && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }
}
