/*
 * Builds a group avatar by loading up to nine member portraits and tiling them onto one rounded
 * square bitmap, and manages the cached file of that avatar. assembleAvatar packs member data into
 * an AvatarInfo and posts it to a background HandlerThread. There, missing portrait URIs are
 * replaced with generated ones and AvatarManager starts one ImageLoader load per distinct URI.
 * Each load's listener passes its bitmap to finishLoad, which posts back to the same thread and
 * fills every waiting member with that URI. Once a request has all its bitmaps, finishLoad draws
 * the grid with createPortrait, saves it to the cache directory and calls the callback. init must
 * run before getInstance or the static helpers, which read the static context.
 */
package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffExtraInfo;

import com.google.gson.Gson;

import io.rong.common.FileUtils;
import io.rong.imageloader.cache.disc.DiskCache;
import io.rong.imageloader.cache.memory.MemoryCache;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.utils.MemoryCacheUtils;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PortraitUtils {
    private static final String TAG = "PortraitUtils";
    private static final String AVATAR = "avatar";
    /**
     * Pixel sizes read by mixtureBitmap; createPortrait overwrites all four on every call, so
     * these statics carry state from one composition to the next.
     */
    private static int PORTRAIT_SIZE = 48;
    private static int PORTRAIT_DIVIDER_2 = 2;
    private static int PORTRAIT_DIVIDER_1 = 1;
    private static int PORTRAIT_CORNER_2 = 2;

    private static PortraitUtils sInstance;

    /**
     * Handler on the background thread. Request setup and every finishLoad pass run here, so the
     * AvatarManager lists are only touched from this one thread.
     */
    private Handler bgHandler;
    private AvatarManager avatarManager = new AvatarManager();
    private String avatarPath;
    /**
     * Set by the constructor; the static helpers below read it, so they need init to have run
     * first.
     */
    private static Context context;

    public static void init(Context context) {
        sInstance = new PortraitUtils(context);
    }

    public static PortraitUtils getInstance() {
        return sInstance;
    }

    private PortraitUtils(Context context) {
        this.context = context;
        // Cache directory where composed avatars are written and looked up by avatar id.
        avatarPath = FileUtils.getCachePath(context, AVATAR);

        HandlerThread handlerThread = new HandlerThread("BackgroundThread");
        handlerThread.start();
        bgHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 生成组合头像
     *  @param context 应用上下文
     * @param size 头像大小
     * @param bitmaps 生成头像的位图
     */
    private Bitmap createPortrait(Context context, int size, Bitmap... bitmaps) {
        // These must be set before mixtureBitmap, which reads them. dip2px rounds, e.g. at density
        // 3 the 1dp divider becomes 3px and the 2dp ones 6px.
        PORTRAIT_SIZE = size;
        PORTRAIT_DIVIDER_1 = dip2px(context, 1);
        PORTRAIT_DIVIDER_2 = dip2px(context, 2);
        PORTRAIT_CORNER_2 = dip2px(context, 2);

        int newWidth = PORTRAIT_SIZE;
        int newHeight = PORTRAIT_SIZE;
        // 创建底版位图
        Bitmap bit = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // The blank size-by-size ARGB base is drawn on and returned as the result.
        return mixtureBitmap(context, bit, bitmaps);
    }

    /**
     * 创建新的组合Bitmap
     *
     * @param context 上下文
     * @param first   一个为要组合的Bitmap（底版）
     * @param others  要组合的Bitmap
     * @return 组合后的Bitmap（底版）
     */
    private static Bitmap mixtureBitmap(Context context, Bitmap first, Bitmap... others) {
        // row is how many tiles remain in the current row, column the tiles in a full row and
        // rowCount the rows left; widthHeight is a tile's side, horiPadding the outer margin,
        // verPadding the gap between tiles in a row and rowPadding the gap between rows.
        int row;
        int column = 3;
        int rowCount = 2;
        int totalSize = others.length;
        float top;
        float horiPadding = PORTRAIT_DIVIDER_2;
        float verPadding;
        float rowPadding;
        float widthHeight;
        // For size 100 at density 1 with 9 images: row is 3, the tile is (100-4-2)/3≈31.33 and top
        // is 2; with 7 images row is 7%3=1, so the lone first-row tile is centred.
        if (totalSize > 6) {
            // 大于6张图片，三个为一行，首行放余数
            row = totalSize % column;
            if (row == 0) {
                row = column;
            }
            rowCount = 3;
            verPadding = PORTRAIT_DIVIDER_1;
            rowPadding = verPadding;
            widthHeight = (PORTRAIT_SIZE - horiPadding * 2 - verPadding * (column - 1)) / column;
            top = horiPadding;
        } else if (totalSize <= 6 && totalSize > 4) {
            // 5到6张图片，三个为一行
            row = totalSize % column;
            if (row == 0) {
                row = column;
            }
            verPadding = PORTRAIT_DIVIDER_1;
            rowPadding = PORTRAIT_DIVIDER_2;
            widthHeight = (PORTRAIT_SIZE - horiPadding * 2 - verPadding * (column - 1)) / column;
            // The two rows are centred vertically: at size 100, top is (100-2*31.33-2)/2≈17.67.
            top = (PORTRAIT_SIZE - widthHeight * 2 - rowPadding) / 2.0f;
        } else if (totalSize <= 4 && totalSize > 2) {
            // 3到4张图片，两个一行
            column = 2;
            // For 3 images row is 1, so one tile sits alone in the first row; at size 100 each
            // tile is (100-4-2)/2=47.
            row = totalSize % column;
            if (row == 0) {
                row = column;
            }
            verPadding = PORTRAIT_DIVIDER_2;
            rowPadding = verPadding;
            widthHeight = (PORTRAIT_SIZE - horiPadding * 2 - verPadding * (column - 1)) / column;
            top = horiPadding;
        } else {
            // Covers 0, 1 and 2 images: 1 gives a single 96px tile at size 100 with 2px around it;
            // 2 gives column 2 and two 47.5px tiles centred at top 26.25; 0 draws only the
            // background.
            column = totalSize % 2;
            if (column == 0) {
                column = 2;
            }
            row = column;
            rowCount = 1;
            verPadding = PORTRAIT_DIVIDER_1;
            rowPadding = verPadding;
            widthHeight = (PORTRAIT_SIZE - horiPadding * 2 - verPadding * (column - 1)) / column;
            top = (PORTRAIT_SIZE - widthHeight) / 2.0f;
        }

        // 起始左坐标
        float startLeft = (row == column) ? horiPadding : (first.getWidth() - widthHeight * row - verPadding * (row - 1)) / 2;

        Canvas cv = new Canvas(first);
        Paint paint = new Paint();
        RectF rectF = new RectF(new Rect(0, 0, first.getWidth(), first.getHeight()));
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(0xff, 221, 223, 225));
        // The base is cleared to transparent so the area outside the rounded rect stays
        // see-through; the light grey rect is the backdrop behind the tiles.
        cv.drawARGB(0, 0, 0, 0);
        cv.drawRoundRect(rectF, PORTRAIT_CORNER_2, PORTRAIT_CORNER_2, paint);

        // rowCount > 0 stops drawing once all grid rows are used. After each tile row is
        // decremented; at zero the position moves to the next row's margin and top advances by the
        // thumbnail height, which is widthHeight truncated to int (31, not 31.33).
        for (int i = 0; rowCount > 0 && i < totalSize; i++) {
            row--;
            // Each source is cropped and scaled to the tile size and its array slot replaced. When
            // extractThumbnail returns the same object a copy is taken, so every slot the loop
            // reaches then holds a bitmap made here, which the recycle loop can free without
            // touching the caller's bitmap.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(others[i], (int) widthHeight, (int) widthHeight);
            others[i] = thumbnail == others[i] ? thumbnail.copy(Bitmap.Config.ARGB_8888, false) : thumbnail;
            try {
                cv.drawBitmap(others[i], startLeft, top, null);
            } catch (Exception e) {
                RceLog.e(TAG, "drawBitmap exception");
                return first;
            }

            if (row == 0) {
                rowCount--;
                row = column;
                startLeft = horiPadding;
                top += (others[i].getHeight() + rowPadding);
            } else {
                startLeft += (verPadding + others[i].getWidth());
            }
        }

        //笔记 有可能在子线程去处理生成头像
        if (totalSize > 0) {
            // Frees the tile thumbnails after drawing; only the composed base bitmap is returned.
            for (int recyleBm = 0; recyleBm < totalSize; recyleBm++) {
                //对传递出来的位图进行一次释放
                if (others[recyleBm] != null && !others[recyleBm].isRecycled()) {
                    others[recyleBm].recycle();
                }
            }
        }

        cv.save();
        cv.restore();
        return first;
    }

    /**
     * @param context  上下文
     * @param dipValue 参数值
     */
    public static int dip2px(Context context, int dipValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 1dp at density 2.75
        // gives 3.25 and so 3px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static void deleteGroupPortrait(String avatar) {
        String filePath = FileUtils.getCachePath(context, "avatar");
        String path = "file://" + filePath + "/" + avatar;
        ImageLoader loader = ImageLoader.getInstance();
        DiskCache diskCache = loader.getDiskCache();
        MemoryCache memoryCache = loader.getMemoryCache();
        String key = MemoryCacheUtils.generateKey(path, new ImageSize(80, 80));
        File diskFile = diskCache.get(path);
        if (diskFile != null && diskFile.exists()) {
            diskCache.remove(path);
        }
        File file = new File(filePath, avatar);
        if (file.exists()) {
            RceLog.d(TAG, "deleteGroupPortrait delete file " + file.getAbsolutePath());
            file.delete();
        }

        Bitmap memoryBitmap = memoryCache.get(key);
        if (memoryBitmap != null) {
            memoryCache.remove(key);
        }
    }

    public static String getGroupPortraitPath() {
        return FileUtils.getCachePath(context, AVATAR);
    }

    /**
     * Returns null when no avatar file with that name exists in the cache directory.
     */
    public static Uri getGroupPortraitUri(String filename) {
        Uri uri = null;
        String filePath = FileUtils.getCachePath(context, AVATAR);
        File file = new File(filePath, filename);
        if (file.exists()) {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * onCreated runs on the background handler thread and receives the composed bitmap and the
     * file it was written to.
     */
    public interface CreatePortraitCallback {
        void onCreated(Bitmap bitmap, File file);

        void onError();
    }

    /**
     * Only the first nine members are used, matching the 3x3 grid. A member's sex comes from the
     * StaffExtraInfo JSON in its extra field, or -1 when extra is empty; the rest of the work is
     * posted to the background thread, so the callback arrives later.
     */
    public void assembleAvatar(String id, int size, CreatePortraitCallback callback, List<UserInfo> memberList) {
        AvatarInfo avatarInfo = new AvatarInfo();
        avatarInfo.avatarId = id;
        avatarInfo.avatarSize = size;
        avatarInfo.callback = callback;
        for (int i = 0; i < 9 && i < memberList.size(); i++) {
            AvatarInfo.MemberAvatar memberAvatar = new AvatarInfo.MemberAvatar();
            UserInfo userInfo = memberList.get(i);
            memberAvatar.id = userInfo.getUserId();
            memberAvatar.name = userInfo.getName();
            String extra = userInfo.getExtra();

            if (!TextUtils.isEmpty(extra)) {
                Gson gson = new Gson();
                StaffExtraInfo myInfo = gson.fromJson(extra, StaffExtraInfo.class);
                memberAvatar.sex = myInfo.sex;
            } else {
                memberAvatar.sex = -1;
            }

            memberAvatar.uri = userInfo.getPortraitUri();

            avatarInfo.memberAvatarList.add(memberAvatar);
        }
        bgHandler.post(new AvatarRequestRunnable(avatarInfo));
    }

    /**
     * One group-avatar request; finishCount counts members that have received a bitmap, and the
     * request is complete when it equals the member count.
     */
    static class AvatarInfo {
        String avatarId;
        int avatarSize;
        CreatePortraitCallback callback;
        List<MemberAvatar> memberAvatarList = new ArrayList<>();
        int finishCount = 0;

        static class MemberAvatar {
            String id;
            String name;
            int sex = -1;
            Uri uri;
            Bitmap bitmap;
        }

    }

    private class AvatarRequestRunnable implements Runnable {
        private AvatarInfo avatarInfo;

        AvatarRequestRunnable(AvatarInfo avatarInfo) {
            this.avatarInfo = avatarInfo;
        }

        @Override
        public void run() {
            // Members without a portrait URI get one from DefaultPortraitGenerate, so each member
            // has a non-null URI before loading; finishLoad relies on this when it calls equals on
            // it.
            for (AvatarInfo.MemberAvatar avatar : avatarInfo.memberAvatarList) {
                if (avatar.uri == null || avatar.uri.toString().equals("")) {
                    avatar.uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(avatar.name, avatar.id, avatar.sex));
                }
            }
            avatarManager.loadImage(avatarInfo);
        }
    }

    private class AvatarManager {
        /**
         * avatarRequestList holds requests still waiting for bitmaps; loadingUrlList holds URIs
         * with a load in flight, so a URI shared by several members or requests is fetched once.
         */
        List<AvatarInfo> avatarRequestList = new ArrayList<>();
        List<Uri> loadingUrlList = new ArrayList<>();

        void loadImage(AvatarInfo avatarInfo) {
            avatarRequestList.add(avatarInfo);
            // An empty request starts no load, so this dummy task, whose null URI matches no
            // member, just triggers a completion pass.
            if (avatarInfo.memberAvatarList.isEmpty()) {
                finishLoad(new LoadImageTask());
            }

            for (AvatarInfo.MemberAvatar memberAvatar : avatarInfo.memberAvatarList) {
                if (loadingUrlList.contains(memberAvatar.uri)) {
                    continue;
                }
                loadingUrlList.add(memberAvatar.uri);
                LoadImageTask task = new LoadImageTask();
                task.avatarUrl = memberAvatar.uri;
                task.load(memberAvatar.name, memberAvatar.id, memberAvatar.sex);
            }
        }

        void finishLoad(final LoadImageTask loadImageTask) {
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The loaded bitmap goes to every waiting member with that URI in any request;
                    // members already holding a bitmap are skipped, so finishCount counts each
                    // member once.
                    for (AvatarInfo avatarInfo : avatarRequestList) {
                        for (AvatarInfo.MemberAvatar memberAvatar : avatarInfo.memberAvatarList) {
                            if (memberAvatar.uri.equals(loadImageTask.avatarUrl)) {
                                if (memberAvatar.bitmap == null) {
                                    memberAvatar.bitmap = loadImageTask.bitmap;
                                    avatarInfo.finishCount++;
                                }
                            }
                        }
                    }

                    // Removing the URI after members are filled means a later request for it
                    // starts a fresh load.
                    loadingUrlList.remove(loadImageTask.avatarUrl);

                    List<AvatarInfo> fullDownloaded = new ArrayList<>();
                    MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                    for (AvatarInfo avatarInfo : avatarRequestList) {
                        // A request with no members matches 0 == 0; loadImage calls finishLoad
                        // for it directly.
                        if (avatarInfo.finishCount == avatarInfo.memberAvatarList.size()) {
                            Bitmap[] bitmaps = new Bitmap[avatarInfo.memberAvatarList.size()];
                            for (int i = 0; i < avatarInfo.memberAvatarList.size(); i++) {
                                bitmaps[i] = avatarInfo.memberAvatarList.get(i).bitmap;
                            }
                            // Composition, the file write and the callback all run here on the
                            // background thread.
                            Bitmap newGroupImage = createPortrait(context, avatarInfo.avatarSize, bitmaps);
                            // 清除ImageLoader的缓存
                            String key = MemoryCacheUtils.generateKey("file://" + avatarPath + "/" + avatarInfo.avatarId, new ImageSize(80, 80));
                            memoryCache.remove(key);

                            avatarInfo.callback.onCreated(newGroupImage, FileUtils.convertBitmap2File(newGroupImage, avatarPath, avatarInfo.avatarId));
                            fullDownloaded.add(avatarInfo);
                        }
                    }

                    // Completed requests are removed after the loop, since removing while
                    // iterating avatarRequestList would throw ConcurrentModificationException.
                    for (AvatarInfo downloaded : fullDownloaded) {
                        avatarRequestList.remove(downloaded);
                    }
                }
            });
        }


    }

    /**
     * One ImageLoader load for one URI; bitmap holds the result that finishLoad hands to members.
     */
    private class LoadImageTask {
        private Uri avatarUrl;

        private Bitmap bitmap;

        public void load(final String name, final String id, final int sex) {
            ImageLoader.getInstance().loadImage(avatarUrl.toString(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Failure, cancellation and a null result all fall back to a generated default
                    // bitmap, and every path calls finishLoad, so a failed fetch still lets its
                    // requests complete.
                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex);
                    avatarManager.finishLoad(LoadImageTask.this);
                    RceLog.d(TAG, "onLoadingFailed " + s);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    bitmap = loadedImage;
                    if (bitmap == null) {
                        bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex);
                    }
                    avatarManager.finishLoad(LoadImageTask.this);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    RceLog.d(TAG, "onLoadingCancelled : " + s);
                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex);
                    avatarManager.finishLoad(LoadImageTask.this);
                }
            });
        }
    }
}
