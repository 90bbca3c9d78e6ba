/*
 * Maps remote image URLs to cache files under the app's private files directory, and checks
 * whether a URI points to an existing file. getLocalEmotionFile builds the file name from the MD5
 * hex of the URL (encrypt, byteToString, byteToArrayString) plus an extension from getLastImgType.
 * The file goes inside the folder that getLocalEmotionSavePath creates on demand.
 * isFileExistsWithUri handles file, content and bare absolute-path URIs, using the two scheme
 * checks at the bottom.
 */
package cn.rongcloud.web.image.down;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PictureManager {
    public static final String PNG = ".png";
    public static final String TAG = "PictureManager";

    /**
     * Hex digit table indexed by a value from 0 to 15, so each byte becomes two uppercase
     * characters.
     */
    private static final String[] strDigits = {"0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    public static File getLocalEmotionFile(String remoteUrl) {

        String parentPath = getLocalEmotionSavePath();

        // A given URL always yields the same name, 32 hex characters followed by _emotion and the
        // extension; no file is created here.
        String fileName = encrypt(remoteUrl) + "_emotion" + getLastImgType(remoteUrl);

        String localFilePath = parentPath + File.separator + fileName;
        File localFile = new File(localFilePath);

        return localFile;
    }

    public static String getLocalEmotionSavePath() {
        String parentPath = BaseApplication.application.getFilesDir() + File.separator + "emotion";
        File parentFilePath = new File(parentPath);
        if (!parentFilePath.exists()) {
            // mkdir creates only the last folder level, which is enough because getFilesDir
            // already exists; its result is ignored.
            parentFilePath.mkdir();
        }
        return parentPath;
    }

    /**
     * Keeps the suffix from the last dot only when it matches one of the listed spellings, and
     * otherwise returns .png. Matching is case-sensitive, so .JPG falls back to .png. A URL whose
     * only dot is in the host yields something like ".com/pic", which also becomes .png. No dot,
     * or a dot at index 0, keeps the default.
     */
    public static String getLastImgType(String fileName) {
        try {
            String typ = ".png";
            int index = fileName.lastIndexOf(".");
            if (index > 0) {
                typ = fileName.substring(index);
                switch (typ) {
                    case ".jpg":
                    case ".jpeg":
                    case ".JPEG":
                    case ".gif":
                    case ".GIF":
                    case ".png":
                    case ".PNG":
                    case ".bmp":
                    case ".BMP":
                    case ".webp":
                    case ".WEBP":
                        break;
                    default:
                        return PNG;
                }
            }
            return typ;
        } catch (Exception e) {
            e.printStackTrace();
            return PNG;
        }
    }

    private static String byteToString(byte[] bByte) {
        StringBuffer sBuffer = new StringBuffer();
        for (byte b : bByte) {
            sBuffer.append(byteToArrayString(b));
        }
        return sBuffer.toString();
    }

    public static String encrypt(String url) {
        try {
            // Hashes the URL's bytes in the platform default charset; the 16-byte digest becomes
            // 32 hex characters, or null when MD5 is unavailable.
            return byteToString(MessageDigest.getInstance("MD5").digest(url.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            SLog.d("Teams-Log", "PictureManager" , "MD5-encrypt:" + e.getMessage());
            return null;
        }
    }

    private static String byteToArrayString(byte bByte) {
        // Treats the byte as unsigned. For example, -1 becomes 255, which gives digits 15 and 15
        // and so "FF"; 26 gives 1 and 10, so "1A".
        int iRet = bByte;
        if (iRet < 0) {
            iRet += 256;
        }
        int iD1 = iRet / 16;
        int iD2 = iRet % 16;
        return strDigits[iD1] + strDigits[iD2];
    }


    public static boolean isFileExistsWithUri(Context context, Uri uri) {
        boolean isFileExists = false;
        if (uri == null) {
            return false;
        }
        if (uriStartWithFile(uri)) {
            // file:///storage/emulated/0/Android/data/xxx
            // 去除 file://
            String absoluteFilePath = uri.toString().substring(7);
            File file = new File(absoluteFilePath);
            isFileExists = file.exists();
            return isFileExists;
        }
        // For content URIs, the file counts as existing when the resolver can open a stream; any
        // exception counts as absent, and the stream is closed in finally.
        if (uriStartWithContent(uri)) {
            InputStream inputStream = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                inputStream = contentResolver.openInputStream(uri);
                isFileExists = inputStream != null;
                return isFileExists;
            } catch (Exception e) {
                isFileExists = false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d("PictureManager", "isFileExistsWithUri IOException");
                    }
                }
            }
        } else if (uri.toString().startsWith("/")) {
            File file = new File(uri.toString());
            isFileExists = file.exists();
            return isFileExists;
        } else {
            return false;
        }
        return isFileExists;
    }

    public static boolean uriStartWithFile(Uri uri) {
        return uri != null && "file".equals(uri.getScheme()) && uri.toString().length() > 7;
    }

    public static boolean uriStartWithContent(Uri uri) {
        return uri != null && "content".equals(uri.getScheme());
    }
}
