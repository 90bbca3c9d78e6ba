/*
 * Keeps one process-wide list of collected image emoticons in static state; init replaces both
 * that list and a stored application context. The static add and remove methods change the list in
 * place, and only when it is non-null. getImgEmotionInfos hands out the live list itself, so
 * callers and this class share one object. The two instance getters read the same static list, so
 * every instance sees the same data.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理收藏图片表情列表的数据.
 */
public class AndroidCollectionImgEmotionController {
    /**
     * The application context is stored, not the context passed in, so the static field does not
     * keep an Activity alive.
     */
    private static Context mContext;

    /**
     * Starts as an empty list, so adds made before init still work, but init then discards them.
     * If init is given null the field becomes null, and after that the add and remove methods do
     * nothing.
     */
    private static List<ImgEmotionInfo> mImgEmotionInfos = new ArrayList<>();

    /**
     * 初始化信息
     *
     * @param imgEmotionInfos
     */
    public static void init(Context context, List<ImgEmotionInfo> imgEmotionInfos) {
        mContext = context.getApplicationContext();
        // The caller's list is stored as it is, not copied, so later changes made through either
        // reference show in both.
        mImgEmotionInfos = imgEmotionInfos;
    }

    /**
     * 添加单个表情到列表.
     *
     * @param imgEmotionInfo 表情信息.
     * @param index          表情显示的顺序.
     */
    public static void addEmotion(ImgEmotionInfo imgEmotionInfo, int index) {
        if (mImgEmotionInfos != null) {
            // List.add(int, E) throws IndexOutOfBoundsException when index is below 0 or above
            // size; entries at and after index move one place to the right.
            mImgEmotionInfos.add(index, imgEmotionInfo);
        }
    }

    /**
     * 添加单个表情到列表.
     *
     * @param imgEmotionInfo 表情信息.
     */
    public static void addEmotion(ImgEmotionInfo imgEmotionInfo) {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.add(imgEmotionInfo);
        }
    }

    /**
     * 从列表里删除单个表情.
     *
     * @param emotionId 表情ID.
     */
    public static void removeEmotion(long emotionId) {
        if (mImgEmotionInfos != null) {
            // Scans from the end and stops at the first match, so with duplicate ids only the last
            // one is removed: ids [5, 7, 5] minus 5 gives [5, 7]. An unknown id leaves the list
            // unchanged.
            for (int i = mImgEmotionInfos.size() - 1; i >= 0; i--) {
                if (mImgEmotionInfos.get(i).getEmotionId() == emotionId) {
                    mImgEmotionInfos.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * 从列表里删除单个表情.
     *
     * @param imgEmotionInfo 待删除的表情.
     */
    public static void removeEmotion(ImgEmotionInfo imgEmotionInfo) {
        if (mImgEmotionInfos != null) {
            // Unlike removeEmotion(long), this keeps scanning and removes every entry with a
            // matching id: ids [5, 7, 5] minus 5 gives [7]. Walking backward keeps the indices of
            // entries not yet visited valid after each removal.
            for (int i = mImgEmotionInfos.size() - 1; i >= 0; i--) {
                if (mImgEmotionInfos.get(i).getEmotionId() == imgEmotionInfo.getEmotionId()) {
                    mImgEmotionInfos.remove(i);
                }
            }
        }
    }

    /**
     * 清空列表元素.
     */
    public static void removeAllEmotion() {
        // clear empties the same list object, so anyone holding the reference from
        // getImgEmotionInfos sees it become empty.
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.clear();
        }
    }

    /**
     * Returns the live list, not a copy, so edits by the caller change this class's state. The
     * result is null if init was given null.
     */
    public static List<ImgEmotionInfo> getImgEmotionInfos() {
        return mImgEmotionInfos;
    }

    /**
     * An instance method that reads static state; it throws NullPointerException if init set the
     * list to null.
     */
    public int getEmotionSize() {
        return mImgEmotionInfos.size();
    }

    /**
     * 获取指定位置的表情.
     *
     * @param index 表情在列表中的位置.
     */
    public ImgEmotionInfo getEmotionImgInfo(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return mImgEmotionInfos.get(index);
    }

    /**
     * Data holder for one collected emoticon. emotionId is the key both remove methods match on;
     * the other fields are only stored and returned here.
     */
    public static class ImgEmotionInfo {
        // 表情id
        private long emotionId;
        // 本地图片地址
        private String localPath;
        // 远端图片地址
        private String remoteUrl;
        // 图片宽度
        private int width;
        // 图片高度
        private int height;
        // gif 图片大小
        private int gifDataSize;
        // 是否阅后即焚
        private boolean isBurnAfterRead;
        // 阅后即焚时间
        private int burnDuration;
        // 图片名称
        private String messageName;
        // 图片连接imageUrl
        private String imageUri;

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

        public void setBurnAfterRead(boolean burnAfterRead) {
            isBurnAfterRead = burnAfterRead;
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
