/*
 * Builds one composite portrait from up to nine per-user tiles laid out by CombineNineRect. Tiles
 * come from three sources: letters drawn on a random background color, bitmaps fetched through
 * Glide on a worker thread, or caller bitmaps center-cropped with ThumbnailUtils.
 * getCombineBitmaps then paints each tile onto a blank canvas at its rectangle's origin through
 * mixtureBitmap. It returns a lone tile unchanged. getDefaultBitmap also stores its result in the
 * memory and disk caches under the key PortraitImageLoader reads. Every call of
 * generateDefaultAvatarBitmap shares the static Paint and Rect.
 */
package cn.rongcloud.combine_bitmap.combine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import cn.rongcloud.combine_bitmap.bean.CombineBitmapEntity;
import cn.rongcloud.combine_bitmap.cache.PortraitDiskLruCache;
import cn.rongcloud.combine_bitmap.cache.PortraitLruCache;
import cn.rongcloud.combine_bitmap.callback.BitmapCallback;
import cn.rongcloud.combine_bitmap.util.RandomUtil;
import cn.rongcloud.combine_bitmap.util.WordUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * bitmap集合拼接显示, 最多取前9个
 * <p>
 * 1、生成默认头像（文字 + 背景色）进行拼接
 * 2、加载网络头像进行拼接
 */
public class CombineBitmapTool {

    /**
     * Each call of generateDefaultAvatarBitmap sets the color, size and anti-aliasing again before
     * drawing.
     */
    private static final Paint paint = new Paint();
    /**
     * Receives the text bounds written by getTextBounds.
     */
    private static final Rect rect = new Rect();

    /**
     * 根据头像URL地址加载并合并头像Bitmap, 等待加载线程结束后返回
     *
     * @param width          总宽度
     * @param height         总高度
     * @param sortUserIdList 参与头像混合的头像URL地址列表
     */
    public static Bitmap combineUrls(final Context context, int width, int height, final List<String> sortUserIdList) {
        // A null or empty list yields null before any thread is started.
        if (sortUserIdList == null || sortUserIdList.size() == 0) {
            return null;
        }
        final List<String> finalUrls;
        // Keeps the first nine; subList is a view backed by the caller's list.
        if (sortUserIdList.size() >= 9) {
            finalUrls = sortUserIdList.subList(0, 9);
        } else {
            finalUrls = sortUserIdList;
        }
        final int len = finalUrls.size();
        // One rectangle per tile; each fetch below is sized to its rectangle.
        final List<CombineBitmapEntity> combineBitmapEntities = CombineNineRect.generateCombineBitmapEntity(width, height, len);
        final List<Bitmap> networkPortrait = new ArrayList<>();
        // The fetches run one after another on a single new thread, off the calling thread as
        // Glide's blocking get requires. The join below still makes the caller wait for all of
        // them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int s = 0; s < len; s++) {
                    getAvatarBitmapFromNet(context, finalUrls.get(s), (int) combineBitmapEntities.get(s).width, (int) combineBitmapEntities.get(s).height, new BitmapCallback() {
                        @Override
                        public void obtainBitmap(Bitmap bitmap) {
                            // A failed fetch adds nothing, so positions in this list follow
                            // successful fetches, not URL positions.
                            networkPortrait.add(bitmap);
                        }
                    });
                }
            }
        });
        thread.start();
        try {
            // Blocks until every fetch ends. If interrupted, the stack trace is printed and
            // combining goes on with the bitmaps collected so far.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With one success that bitmap is returned as is. With none, an empty list reaches
        // getCombineBitmaps, which returns the blank transparent canvas.
        return getCombineBitmaps(combineBitmapEntities, networkPortrait, width, height);
    }

    /**
     * 获取默认头像Bitmap信息
     *
     * @param width  总宽度
     * @param height 总高度
     * @return 合并后的默认头像, 同时存入内存和磁盘缓存
     */
    public static Bitmap getDefaultBitmap(Context context, int width, int height, List<String> sortUserIdList) {
        if (sortUserIdList == null || sortUserIdList.size() == 0) {
            return null;
        } else {
            if (sortUserIdList.size() >= 9) {
                // Trims to nine before the tiles and the cache key are built.
                sortUserIdList = sortUserIdList.subList(0, 9);
            }
        }
        int max = sortUserIdList.size();
        // 矩形对象（左上、右上、左下、右下）
        List<CombineBitmapEntity> combineBitmapEntities = CombineNineRect.generateCombineBitmapEntity(width, height, max);
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            // The user ID itself is passed as the nickname, so the drawn letter comes from the
            // ID's characters.
            Bitmap defaultBitmap = generateDefaultAvatarBitmap(sortUserIdList.get(i), (int) combineBitmapEntities.get(i).width, (int) combineBitmapEntities.get(i).height);
            bitmaps.add(defaultBitmap);
        }
        Bitmap bitmap = getCombineBitmaps(combineBitmapEntities, bitmaps, width, height);
        // Last ID, underscore and hashCode of the list after trimming to nine.
        String cacheKey = sortUserIdList.get(sortUserIdList.size() - 1) + "_" + sortUserIdList.hashCode();
        PortraitLruCache.getInstance().addBitmapToMemory(cacheKey, bitmap);
        // Written synchronously, so this call does file I/O on the caller's thread.
        PortraitDiskLruCache.getInstance().saveBitmapToDisk(context, cacheKey, bitmap);
        return bitmap;
    }

    /**
     * 合并头像Bitmap集合为一个本地的头像
     *
     * @param width   合并后头像的宽度
     * @param height  合并后头像的高度
     * @param bitmaps 需要进行合并的头像Bitmap集合
     * @return 合并后的头像信息
     */
    public static Bitmap combineBitmap(int width, int height, List<Bitmap> bitmaps) {
        if (bitmaps == null || bitmaps.size() == 0) {
            return null;
        } else {
            if (bitmaps.size() >= 9) {
                bitmaps = bitmaps.subList(0, 9);
            }
        }
        int max = bitmaps.size();
        // 矩形对象（左上、右上、左下、右下）
        List<CombineBitmapEntity> combineBitmapEntities = CombineNineRect.generateCombineBitmapEntity(width, height, max);
        List<Bitmap> destBitmapList = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            // extractThumbnail scales and center-crops each source to its rectangle's width and
            // height.
            Bitmap defaultBitmap = ThumbnailUtils.extractThumbnail(bitmaps.get(i), (int) combineBitmapEntities.get(i).width, (int) combineBitmapEntities.get(i).height);
            destBitmapList.add(defaultBitmap);
        }
        return getCombineBitmaps(combineBitmapEntities, destBitmapList, width, height);
    }


    /**
     * 合并Bitmap信息
     *
     * @param rects   需要合并的子Bitmap信息
     * @param bitmaps 需要合并的Bitmap集合
     * @param width   合并后的宽度
     * @param height  合并后的高度
     * @return 所有子Bitmap混合后的Bitmap对象
     */
    private static Bitmap getCombineBitmaps(List<CombineBitmapEntity> rects, List<Bitmap> bitmaps, int width, int height) {
        // 只有一张图片
        int max = bitmaps.size();
        // A single bitmap is returned without drawing it onto a width-by-height canvas.
        if (bitmaps.size() == 1) {
            return bitmaps.get(max - 1);
        }
        // A new ARGB_8888 bitmap starts fully transparent, so areas no tile covers stay
        // transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Each step copies the accumulated result plus one tile into a new bitmap, with tile i
        // drawn at the top-left of rect i. The loop stops at whichever of rects or bitmaps runs
        // out first.
        for (int i = 0; i < rects.size() && i < bitmaps.size(); i++) {
            result = mixtureBitmap(result, bitmaps.get(i), new PointF(rects.get(i).x, rects.get(i).y));
        }
        return result;
    }

    /**
     * 两个头像混合
     *
     * @param first  第一张需要加载的图片
     * @param second 第二张需要加载的图片
     * @param fromPoint 第二张图片的绘制坐标
     * @return 混合后的图片信息
     */
    private static Bitmap mixtureBitmap(Bitmap first, Bitmap second, PointF fromPoint) {
        // Any null argument yields null. Inside getCombineBitmaps that null becomes the next first
        // argument, so one null tile makes the whole result null.
        if (first == null || second == null || fromPoint == null) {
            return null;
        }
        // The output takes first's size; any part of second past the edge is clipped.
        Bitmap newBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBitmap);
        cv.drawBitmap(first, 0, 0, null);//在0，0坐标开始画入first
        cv.drawBitmap(second, fromPoint.x, fromPoint.y, null);//在fromPoint坐标开始画入second
        cv.save();
        cv.restore();
        return newBitmap;
    }

    /**
     * 根据昵称生成默认头像：中文取最后一个字，其他取首字符（字母转大写），昵称为空时使用A；背景色随机
     *
     * @return 默认头像Bitmap
     */
    public static Bitmap generateDefaultAvatarBitmap(String nickname, int width, int height) {
        String showName;
        if (!TextUtils.isEmpty(nickname)) {
            if (WordUtil.isChinese(nickname)) {
                showName = String.valueOf(nickname.charAt(nickname.length() - 1));
            } else {
                showName = String.valueOf(nickname.charAt(0));
                // Only ASCII letters are upper-cased; digits and other characters are shown as
                // they are.
                if (showName.matches("[a-zA-Z]")) {
                    showName = showName.toUpperCase();
                }
            }
        } else {
            showName = "A";
        }
        // The returned string is parsed by Color.parseColor below, which throws
        // IllegalArgumentException for a value it cannot parse.
        String color = RandomUtil.getDefaultPortraitColor();
        paint.setColor(Color.WHITE);
        paint.setTextSize(55f);
        paint.setAntiAlias(true);
        // RGB_565 has no alpha, so the tile is fully opaque.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // 颜色值填充背景
        canvas.drawColor(Color.parseColor(color));
        // 绘制文字（居中）
        paint.getTextBounds(showName, 0, showName.length(), rect);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centers the text horizontally: width 100 and text 30 wide give tx 35.
        int tx = (int) ((width - paint.measureText(showName)) / 2);
        // Baseline is height minus half the width, plus half the ascent's magnitude, minus 6;
        // width / 2 is integer division. For a 100x100 tile and an ascent of -50: 100 - 50 + 25 -
        // 6 = 69.
        int ty = (int) (height - width / 2 + Math.abs(fontMetrics.ascent) / 2 - 6);
        canvas.drawText(showName, tx, ty, paint);
        return bitmap;
    }

    /**
     * Glide同步获取网络图片, 需在子线程调用
     *
     * @param url 头像的URL地址信息
     */
    public static void getAvatarBitmapFromNet(Context context, String url, int width, int height, BitmapCallback callback) {
        Bitmap bitmap;
        try {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .centerCrop();

            {
                // Requests a bitmap of the tile's size, and the centerCrop above fills it.
                FutureTarget<Bitmap> futureTarget = requestBuilder.into(width, height);
                // Blocks until the load finishes. A failure throws ExecutionException, which is
                // printed, and the callback is skipped.
                bitmap = futureTarget.get();
            }
            // The callback runs only on success, so callers get no signal for a failed URL.
            callback.obtainBitmap(bitmap);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
