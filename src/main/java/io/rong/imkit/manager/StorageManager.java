/*
 * Builds paths under the application's internal files directory for emotion images, staff
 * portraits and group portraits, served through one lazily created instance. Only the emotion path
 * creates its directory; the two portrait paths are returned without touching the disk.
 */
package io.rong.imkit.manager;

import android.content.Context;

import cn.rongcloud.BaseApplication;

import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imlib.MD5;

import java.io.File;

public class StorageManager {

    private Context mContext;

    private StorageManager() {

    }

    /**
     * The holder class is loaded on the first call, so the instance is created once without
     * explicit locking.
     */
    public static StorageManager getInstance() {
        return StorageManagerHelper.INSTANCE;
    }

    public File getLocalEmotionFile(String url){
        String storagePath = getLocalEmotionSavePath();
        // Hashing the url gives a fixed-form name, so the same url maps to the same file on each
        // call.
        String fileName = MD5.encrypt(url) + "_emotion" + PictureMimeType.getLastImgType(url);
        return new File(storagePath + File.separator + fileName);
    }

    public String getLocalEmotionSavePath(){
        String storagePath = BaseApplication.application.getFilesDir() + File.separator + "emotion";
        File file = new File(storagePath);
        if(!file.exists()){
            file.mkdir();
        }
        return storagePath;
    }

    public String getStaffPortraitSavePath(){
        return BaseApplication.application.getFilesDir() + File.separator + "image";
    }

    public String getGroupPortraitSavePath(){
        return BaseApplication.application.getFilesDir() + File.separator + "avatar";
    }

    private static class StorageManagerHelper{
        private static final StorageManager INSTANCE = new StorageManager();
    }

}
