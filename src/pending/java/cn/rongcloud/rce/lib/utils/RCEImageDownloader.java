/*
 * Supplies the image loader with the bytes of a generated default portrait: it draws the portrait
 * from the name and user id passed in extra and returns it as an in-memory PNG stream.
 */
package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.StaffExtraInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.Gson;

import io.rong.imkit.utils.RongAuthImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class RCEImageDownloader extends RongAuthImageDownloader {

    public RCEImageDownloader(Context context) {
        super(context);
    }

    public RCEImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected InputStream getStreamByGenerateBitmap(String imageUri, Object extra) {

        // extra is expected to be a String array with the name at index 0 and the user id at index
        // 1. Only the current staff member gets a sex from their own extra JSON, or -1 when it is
        // empty; every other user is drawn with 0.
        String[] userList = (String[]) extra;
        Bitmap bitmap;
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (TextUtils.equals(userList[1], staffInfo.getUserId())) {
            String staffExtra = staffInfo.getExtra();

            if (!TextUtils.isEmpty(staffExtra)) {
                Gson gson = new Gson();
                StaffExtraInfo myInfo = gson.fromJson(staffExtra, StaffExtraInfo.class);
                bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(userList[0], userList[1], myInfo.sex);
            } else {
                bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(userList[0], userList[1], -1);
            }
        } else {
            bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(userList[0], userList[1], 0);
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect; the bitmap is recycled once
        // its bytes are copied out.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 , bao);
        bitmap.recycle();
        byte[] bitmapData = bao.toByteArray();
        return new ByteArrayInputStream(bitmapData);
    }
}
