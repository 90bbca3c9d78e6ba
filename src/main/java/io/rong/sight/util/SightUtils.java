package io.rong.sight.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.MessageContent;
import io.rong.message.SightMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for short-video (sight) message content. Every method takes the plain MessageContent of
 * a message and does nothing useful unless it is a SightMessage.
 */
public class SightUtils {

    private static final String TAG = "SightUtils";

    private SightUtils() {
    }

    /**
     * True when the sight's local copy exists: a file path or file uri naming an existing file, or
     * a content uri that can be opened.
     */
    public static boolean isSightDownloaded(Context context, MessageContent content) {
        if (!(content instanceof SightMessage)) {
            return false;
        }
        Uri localPath = ((SightMessage) content).getLocalPath();
        if (localPath == null || TextUtils.isEmpty(localPath.toString())) {
            return false;
        }
        String scheme = localPath.getScheme();
        if ("content".equals(scheme)) {
            try (InputStream in = context.getContentResolver().openInputStream(localPath)) {
                return in != null;
            } catch (IOException | SecurityException e) {
                return false;
            }
        }
        File file = toFile(localPath);
        return file != null && file.exists() && file.isFile();
    }

    /**
     * Copies the downloaded sight into destDir under its own name and lets the media store index
     * the copy. Returns the copy, or null when the sight is not downloaded or the copy failed.
     */
    public static File copySightFile(MessageContent content, String destDir, Context context) {
        if (!isSightDownloaded(context, content) || TextUtils.isEmpty(destDir)) {
            return null;
        }
        SightMessage sightMessage = (SightMessage) content;
        File dir = new File(destDir);
        if (!dir.exists() && !dir.mkdirs()) {
            RLog.e(TAG, "cannot create " + destDir);
            return null;
        }
        File dest = uniqueFile(dir, fileName(sightMessage));
        Uri localPath = sightMessage.getLocalPath();
        try (InputStream in = "content".equals(localPath.getScheme())
                ? context.getContentResolver().openInputStream(localPath)
                : new FileInputStream(toFile(localPath));
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            RLog.e(TAG, "copy sight failed", e);
            dest.delete();
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, new String[]{"video/mp4"}, null);
        return dest;
    }

    /**
     * The sight's length in seconds, 0 for other content.
     */
    public static int getSightDuration(MessageContent content) {
        if (content instanceof SightMessage) {
            return ((SightMessage) content).getDuration();
        }
        return 0;
    }

    /**
     * The uri of the sight's first-frame image, null for other content.
     */
    public static Uri getSightThumbUri(MessageContent content) {
        if (content instanceof SightMessage) {
            return ((SightMessage) content).getThumbUri();
        }
        return null;
    }

    private static File toFile(Uri uri) {
        String path = "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : null;
        return path == null ? null : new File(path);
    }

    private static String fileName(SightMessage sightMessage) {
        String name = sightMessage.getName();
        if (TextUtils.isEmpty(name)) {
            String last = sightMessage.getLocalPath().getLastPathSegment();
            name = TextUtils.isEmpty(last) ? "sight_" + System.currentTimeMillis() + ".mp4" : last;
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * name itself when free, otherwise name with " (1)", " (2)" ... before its extension.
     */
    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }
}
