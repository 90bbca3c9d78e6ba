/*
 * Maps a file name to an icon drawable by its ending, and formats byte counts for display.
 * fileTypeImageId lowercases the name and tests the ending lists in a fixed order, returning the
 * first group that matches, or the generic icon when none does; the small variant returns the same
 * id. formatFileSize picks B, KB, MB or GB by powers of 1024.
 */
package io.rong.imkit.utils;

import android.content.Context;

import io.rong.imkit.R;

import java.util.Locale;

/** The icon of a file by the ending of its name, and sizes written for people. */
public class FileTypeUtils {

    private static final String[] WORD = {".doc", ".docx", ".wps", ".rtf"};
    private static final String[] EXCEL = {".xls", ".xlsx", ".csv", ".et"};
    private static final String[] PPT = {".ppt", ".pptx", ".dps"};
    private static final String[] PDF = {".pdf"};
    private static final String[] PICTURE = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic"};
    private static final String[] AUDIO = {".mp3", ".wav", ".amr", ".aac", ".m4a", ".flac", ".ogg"};
    private static final String[] VIDEO = {".mp4", ".mov", ".avi", ".mkv", ".3gp", ".wmv", ".flv"};
    private static final String[] COMPRESSED = {".zip", ".rar", ".7z", ".tar", ".gz"};
    private static final String[] APK = {".apk"};
    private static final String[] TEXT = {".txt", ".log", ".md", ".xml", ".json"};

    private FileTypeUtils() {
    }

    /** The drawable of the file's kind (a generic one for unknown kinds). */
    public static int fileTypeImageId(Context context, String fileName) {
        // A null name becomes "" and gets the generic icon. Lowercasing with Locale.US makes
        // "Report.PDF" match ".pdf" whatever the device language.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        // No ending appears in two lists, so the order of the tests doesn't change the result. A
        // name like "a.tar.gz" is judged by its last ending, ".gz", and is shown as compressed.
        if (endsWith(name, WORD)) {
            return R.drawable.rc_file_icon_word;
        } else if (endsWith(name, EXCEL)) {
            return R.drawable.rc_file_icon_excel;
        } else if (endsWith(name, PPT)) {
            return R.drawable.rc_file_icon_ppt;
        } else if (endsWith(name, PDF)) {
            return R.drawable.rc_file_icon_pdf;
        } else if (endsWith(name, PICTURE)) {
            return R.drawable.rc_file_icon_picture;
        } else if (endsWith(name, AUDIO)) {
            return R.drawable.rc_file_icon_audio;
        } else if (endsWith(name, VIDEO)) {
            return R.drawable.rc_file_icon_video;
        } else if (endsWith(name, COMPRESSED)) {
            return R.drawable.rc_file_icon_compressed;
        } else if (endsWith(name, APK)) {
            return R.drawable.rc_file_icon_apk;
        } else if (endsWith(name, TEXT)) {
            return R.drawable.rc_file_icon_text;
        }
        return R.drawable.rc_file_icon_else;
    }

    /** The same icon, for small rows (the view sizes it). */
    public static int fileTypeImageIdSmall(Context context, String fileName) {
        return fileTypeImageId(context, fileName);
    }

    /** "512B", "1.50KB", "2.00MB", "1.20GB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            // Below 1,024 the exact count is shown without decimals: 512 gives "512B", and a
            // negative size also lands here.
            return size + "B";
        } else if (size < 1024L * 1024) {
            // Float division with two decimals: 1,536 gives "1.50KB". Rounding can show the next
            // unit's boundary, so 1,048,575 bytes gives "1024.00KB".
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024f / 1024f);
        }
        // Every size from 1 GiB up is shown in GB, since there is no larger unit: 5 TiB gives
        // "5120.00GB".
        return String.format(Locale.US, "%.2fGB", size / 1024f / 1024f / 1024f);
    }

    private static boolean endsWith(String name, String[] endings) {
        for (String ending : endings) {
            if (name.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }
}
