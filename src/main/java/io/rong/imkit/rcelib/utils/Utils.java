package io.rong.imkit.rcelib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import io.rong.imlib.model.Message;

import java.io.File;

public class Utils {

    /**
     * Whether the device has a connected network.
     */
    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether an image message is shown by its thumbnail instead of its full picture; the app
     * always shows the full picture, as the kit's own Utils does.
     */
    public static boolean isShowImageThumb(Message message) {
        return false;
    }

    /**
     * Folder downloaded attachments are saved in: "pinAttach" at the root of the external storage
     * (created when missing), or /sdcard when no external storage is mounted.
     */
    public static String getAttachDownloadDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "pinAttach";
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }
            return dir;
        }
        return "/sdcard";
    }
}
