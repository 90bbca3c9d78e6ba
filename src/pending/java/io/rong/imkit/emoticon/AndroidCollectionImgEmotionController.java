/*
 * Keeps one process-wide, ordered list of collected image emoticons and lets callers insert,
 * remove, clear and read entries by position. All state is static. init stores the application
 * context and adopts the caller's list itself, so edits made here show up in that list and edits
 * to that list show up here. The static mutators do nothing when the list is null, while the
 * instance getters read the same list without that check. ImgEmotionInfo is the record held in the
 * list, and its emotion id is the key for removal.
 */
package io.rong.imkit.emoticon;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AndroidCollectionImgEmotionController {
    /**
     * Starts as an empty list, so adds work before init. init replaces it with the caller's list,
     * which may be null.
     */
    private static List<ImgEmotionInfo> mImgEmotionInfos = new ArrayList<>();
    private static Context mContext;

    /**
     * Keeps the given list by reference, not a copy. Passing null turns every static mutator into
     * a no-op and makes getImgEmotionInfos return null. mContext must be non-null because
     * getApplicationContext is called on it.
     */
    public static void init(Context mContext, List<ImgEmotionInfo> imgEmotionInfos) {
        AndroidCollectionImgEmotionController.mContext = mContext.getApplicationContext();
        AndroidCollectionImgEmotionController.mImgEmotionInfos = imgEmotionInfos;
    }

    /**
     * position follows List.add(int, E) and must be 0 to size inclusive, or it throws
     * IndexOutOfBoundsException. For example, with 3 items, position 3 appends.
     */
    public static void addEmotion(ImgEmotionInfo imgEmotionInfo, int position) {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.add(position, imgEmotionInfo);
        }
    }

    public static void addEmotion(ImgEmotionInfo imgEmotionInfo) {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.add(imgEmotionInfo);
        }
    }

    /**
     * Scans from the end and removes only the last entry whose id matches, then returns. For
     * example, ids [7, 9, 7] with 7 leave [7, 9].
     */
    public static void removeEmotion(long pictureId) {
        if (mImgEmotionInfos != null) {
            for (int i = mImgEmotionInfos.size() - 1; i >= 0; i--) {
                if (mImgEmotionInfos.get(i).getEmotionId() == pictureId) {
                    mImgEmotionInfos.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Unlike the id overload, this keeps scanning after a match and removes every entry with that
     * id. Walking backwards keeps the unvisited indexes valid after each removal. For example, [7,
     * 9, 7] with id 7 leaves [9].
     */
    public static void removeEmotion(ImgEmotionInfo imgEmotionInfo) {
        if (mImgEmotionInfos != null) {
            for (int i = mImgEmotionInfos.size() - 1; i >= 0; i--) {
                if (mImgEmotionInfos.get(i).getEmotionId() == imgEmotionInfo.getEmotionId()) {
                    mImgEmotionInfos.remove(i);
                }
            }
        }
    }

    public static void removeAllEmotion() {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.clear();
        }
    }

    /**
     * Returns the live shared list, so a caller's edits change the state every other caller sees.
     */
    public static List<ImgEmotionInfo> getImgEmotionInfos() {
        return mImgEmotionInfos;
    }

    /**
     * Reads the static list, so it throws NullPointerException if init was given null.
     */
    public int getEmotionSize() {
        return mImgEmotionInfos.size();
    }

    /**
     * position must be 0 to size-1.
     */
    public ImgEmotionInfo getEmotionImgInfo(int position) {
        return mImgEmotionInfos.get(position);
    }

    /**
     * 图片信息实体对象
     *
     */
    public static class ImgEmotionInfo {

        /**
         * This is the only field the controller reads. It is the match key for both removeEmotion
         * overloads.
         */
        private long emotionId;
        private String remoteUrl;
        private String localPath;
        private int width;
        private int height;
        private int gifDataSize;
        private boolean isBurnAfterRead;
        private int burnDuration;
        private String imageUri;
        private String messageName;

        public long getEmotionId() {
            return emotionId;
        }

        public void setEmotionId(long emotionId) {
            this.emotionId = emotionId;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getGifDataSize() {
            return gifDataSize;
        }

        public void setGifDataSize(int gifDataSize) {
            this.gifDataSize = gifDataSize;
        }

        public boolean isBurnAfterRead() {
            return isBurnAfterRead;
        }

        public void setBurnAfterRead(boolean isBurnAfterRead) {
            this.isBurnAfterRead = isBurnAfterRead;
        }

        public int getBurnDuration() {
            return burnDuration;
        }

        public void setBurnDuration(int burnDuration) {
            this.burnDuration = burnDuration;
        }

        public String getImageUri() {
            return imageUri;
        }

        public void setImageUri(String imageUri) {
            this.imageUri = imageUri;
        }

        public String getMessageName() {
            return messageName;
        }

        public void setMessageName(String messageName) {
            this.messageName = messageName;
        }
    }

}
