/*
 * Builds a square group portrait by tiling up to nine member avatars on a grey background and
 * saving it to the group portrait directory. assembleAvatar copies each member's id, name, sex and
 * uri into an AvatarInfo and posts it to the background HandlerThread. There, members without a
 * uri get a generated default uri, and AvatarManager starts one LoadImageTask per distinct uri.
 * Each task gets a bitmap through Glide or a generated default and calls finishLoad. Back on that
 * thread, finishLoad hands the bitmap to every waiting member and, once all have one, draws the
 * grid with mixtureBitmap, writes the file and calls the callback.
 */
package io.rong.imkit.rcelib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import io.rong.common.FileUtils;
import io.rong.imkit.manager.StorageManager;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitUtils {
    private static final String TAG = "PortraitUtils";

    /**
     * Prefix joined to the save path by getGroupLocalPortrait and cut off again by
     * deleteGroupPortrait.
     */
    private static final String SCHEMA = "file://";

    private Context context;
    private Handler bgHandler;

    /**
     * Set from StorageManager in init; finishLoad creates this directory and writes each portrait
     * file into it.
     */
    private static String avatarPath;
    /**
     * These layout values are shared by all instances and rewritten by every createPortrait call
     * before mixtureBitmap reads them, so the initial values only hold until the first portrait is
     * built.
     */
    private static int PORTRAIT_SIZE = 48;
    private static int PORTRAIT_DIVIDER_1 = 1;
    private static int PORTRAIT_DIVIDER_2 = 2;
    private static int PORTRAIT_CORNER_2 = 2;

    /**
     * Called on the background thread once per completed assembleAvatar request, with the drawn
     * bitmap and the file written from it.
     */
    public interface CreatePortraitCallback {
        void onCreated(Bitmap bitmap, File file);
        void onError();
    }

    /**
     * Reached through the holder class on the first getInstance call, which binds the shared
     * instance to the application context.
     */
    public PortraitUtils() {
        init(BaseApplication.application);
    }

    /**
     * Each call resets the static avatarPath, starts a new HandlerThread and replaces bgHandler,
     * so requests posted afterwards run on the new thread.
     */
    public void init(Context context) {
        this.context = context;
        avatarPath = StorageManager.getInstance().getGroupPortraitSavePath();
        HandlerThread thread = new HandlerThread("BackgroundThread");
        thread.start();
        this.bgHandler = new Handler(thread.getLooper());
    }

    /**
     * The holder class is initialised only on first use, and JVM class initialisation runs once,
     * giving one shared instance without locking.
     */
    public static PortraitUtils getInstance() {
        return PortraitUtilHelper.INSTANCE;
    }

    private static class PortraitUtilHelper {
        private final static PortraitUtils INSTANCE = new PortraitUtils();
    }

    /**
     * Converts the dividers from dp to pixels for the current display and allocates an avatarSize
     * by avatarSize ARGB_8888 bitmap; avatarSize itself is taken as pixels and not converted.
     */
    private Bitmap createPortrait(Context context, int avatarSize, Bitmap... data) {
        PORTRAIT_SIZE = avatarSize;
        PORTRAIT_DIVIDER_1 = PortraitUtils.dip2px(context, 1);
        PORTRAIT_DIVIDER_2 = PortraitUtils.dip2px(context, 2);
        PORTRAIT_CORNER_2 = PortraitUtils.dip2px(context, 2);
        Bitmap mixtureBp = Bitmap.createBitmap(PORTRAIT_SIZE, PORTRAIT_SIZE, Bitmap.Config.ARGB_8888);
        mixtureBitmap(context, mixtureBp, data);

        return mixtureBp;
    }

    /**
     * Lays the images out in centred rows on first and returns it. One or two images make one row,
     * three or four a two-column grid, five or six two rows of three, and seven or more three rows
     * of three. Cells are squares of side scale, and when the count does not fill rows evenly the
     * short row comes first and is centred.
     */
    private static Bitmap mixtureBitmap(Context context, Bitmap first, Bitmap... data) {
        int count;
        int columns = 3;
        int rows = 2;
        float offsetX, offsetY, paddingX, paddingY;
        float scale;
        int imgLength = data.length;
        // 按图片数量确定每行个数、行数、单图尺寸和间距，count 为首行图片数
        if (imgLength > 6) {
            // Example with seven images on a 90 px canvas and a 3 px divider: count is 1 and scale
            // is (90 - 6) / 3 = 28, so the rows hold 1, 3 and 3 images and the first cell starts
            // at x = (90 - 28) / 2 = 31.
            count = imgLength % 3;
            count = count == 0 ? 3 : count;
            paddingX = paddingY = PORTRAIT_DIVIDER_1;
            scale = 1f * (PORTRAIT_SIZE - 2 * PORTRAIT_DIVIDER_1) / 3;
            rows = 3;
            offsetY = 0;
        } else if (imgLength <= 6 && imgLength > 4) {
            count = imgLength % 3;
            count = count == 0 ? 3 : count;
            paddingX = PORTRAIT_DIVIDER_1;
            paddingY = PORTRAIT_DIVIDER_2;
            scale = 1f * (PORTRAIT_SIZE - 2 * PORTRAIT_DIVIDER_1) / 3;
            // The two rows of height scale start here so that their cells sit around the vertical
            // middle.
            offsetY = (PORTRAIT_SIZE - 2 * scale) / 2;
        } else if (imgLength <= 4 && imgLength > 2) {
            // Three images give count 1, so one centred image goes on top and two below; four
            // images give two full rows.
            count = imgLength % 2;
            count = count == 0 ? 2 : count;
            paddingX = paddingY = PORTRAIT_DIVIDER_2;
            scale = 1f * (PORTRAIT_SIZE - 1 * PORTRAIT_DIVIDER_2) / 2;
            columns = 2;
            offsetY = 0;
        } else {
            // One or two images, or none, make a single row with as many columns as images, zero
            // being treated as two. For example, one image on a 90 px canvas gets scale 90 and
            // offsetY 0.
            columns = imgLength % 2;
            columns = columns == 0 ? 2 : columns;
            paddingX = paddingY = PORTRAIT_DIVIDER_1;
            scale = 1f * (PORTRAIT_SIZE - (columns - 1) * PORTRAIT_DIVIDER_1) / columns;
            offsetY = (PORTRAIT_SIZE - 1 * scale) / 2;
            rows = 1;
            count = columns;
        }

        // A full first row starts at the left edge; a short one is centred using the width of its
        // count cells plus the gaps between them.
        if (count == columns) {
            offsetX = 0;
        } else {
            offsetX = (first.getWidth() - count * scale - (count - 1) * paddingX) / 2;
        }

        Canvas canvas = new Canvas(first);
        // 设置画笔
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, first.getWidth(), first.getHeight());
        RectF rectf = new RectF(rect);
        paint.setAntiAlias(true);
        // An opaque light grey square fills the canvas and shows through the gaps between cells.
        paint.setColor(Color.argb(255, 221, 223, 225));
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectf, 0, 0, paint);

        // Cells are filled left to right; count tracks the cells left in the current row, and rows
        // ends the loop once the last row is filled.
        for (int i = 0; rows > 0 && i < imgLength; i++) {
            --count;
            // extractThumbnail centre-crops and scales to a square whose side is scale truncated
            // to whole pixels.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(data[i], (int) scale, (int) scale);
            // A copy is taken when the same object comes back, so that the recycle loop below
            // frees only bitmaps made here and never a member's loaded bitmap.
            data[i] = thumbnail == data[i] ? thumbnail.copy(Bitmap.Config.ARGB_8888, false) : thumbnail;
            try {
                canvas.drawBitmap(data[i], offsetX, offsetY, null);
            } catch (Exception ex) {
                SLog.e("Teams-Log", "PortraitUtils", "drawBitmap exception");
                // On a draw failure the canvas is returned as drawn so far, without running the
                // recycle loop below.
                return first;
            }
            // At the end of a row, x wraps to 0 and y moves down by the truncated cell height plus
            // the row gap; rows after the first are always full, so they start at the left edge.
            if (count == 0) {
                --rows;
                count = columns;
                offsetX = 0;
                offsetY += data[i].getHeight() + paddingY;
            } else {
                // Advances by the truncated thumbnail width, not the float scale, plus the column
                // gap.
                offsetX += data[i].getWidth() + paddingX;
            }
        }
        // Frees the thumbnails now held in data; since varargs pass the caller's array, its
        // elements afterwards refer to these recycled bitmaps, not the originals.
        if (imgLength > 0) {
            for (int i = 0; i < data.length; ++i) {
                Bitmap bmp = data[i];
                if (bmp == null || bmp.isRecycled())
                    continue;
                data[i].recycle();
            }
        }

        canvas.save();
        canvas.restore();

        return first;
    }

    /**
     * Converts dp to whole pixels, rounding half up; for example, 1 dp at density 2.75 gives 2.75
     * + 0.5 = 3.25, so 3.
     */
    public static int dip2px(Context context, int dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm) + 0.5f);
    }

    public static void deleteGroupPortrait(String avatarId) {
        String portraitPath = getGroupLocalPortrait(avatarId);
        // 去掉 file:// 前缀得到本地文件路径
        new File(portraitPath.substring(SCHEMA.length())).delete();
    }

    // ======Assemble Avatar(拼头像入口)================================================================================================

    public void assembleAvatar(String avatarId, int avatarSize, final List<UserInfo> users, final CreatePortraitCallback callback) {
        // Only the first nine users are copied into the request, so the grid never gets more than
        // nine cells.
        AvatarInfo avatarInfo = new AvatarInfo();
        avatarInfo.avatarId = avatarId;
        avatarInfo.avatarSize = avatarSize;
        avatarInfo.callback = callback;
        Log.e("PortraitUtils","assembleAvatar: "+avatarId);

        for (int i = 0;i < 9;i++){
            if (i < users.size()) {
                AvatarInfo.MemberAvatar ma = new AvatarInfo.MemberAvatar();
                UserInfo userInfo = users.get(i);
                ma.id = userInfo.getUserId();
                ma.name = userInfo.getName();
                Log.e("PortraitUtils","assembleAvatar: "+userInfo.getUserId()+"/"+userInfo.getName());
                // The extra field is read as JSON only to get the integer sex value used when a
                // default avatar is generated.
                if(!TextUtils.isEmpty(userInfo.getExtra())){
                    SLog.d("Teams-Log",TAG,"assembleAvatar 根据传入的用户信息参数，组装生成头像,从扩展字段中取得sex性别属性: " + userInfo.getExtra(),true);
                    try {
                        JSONObject jsonObject = new JSONObject(userInfo.getExtra());
                        // optInt gives 0 when the JSON has no "sex" key; malformed JSON also gives
                        // sex 0.
                        ma.sex = jsonObject.optInt("sex");
                    } catch (JSONException e) {
                        SLog.d("Teams-Log",TAG,"assembleAvatar 根据传入的用户信息参数，组装生成头像JSONException: " + e.getMessage(),true);
                        ma.sex = 0;
                    }
                }else{
                    ma.sex = 0;
                }
                // The uri may be null or empty here; the background runnable replaces such values
                // before any load starts.
                ma.uri = userInfo.getPortraitUri();
                avatarInfo.memberAvatarList.add(ma);
            }
        }

        // With an empty user list no load task starts; loadImage calls finishLoad for it directly.
        this.bgHandler.post(new AvatarRequestRunnable(avatarInfo));
    }

    /**
     * finishCount counts members that have been given a bitmap, and finishLoad treats the request
     * as complete when it equals memberAvatarList.size().
     */
    static class AvatarInfo {
        String avatarId;
        int avatarSize;
        CreatePortraitCallback callback;

        List<MemberAvatar> memberAvatarList = new ArrayList<>();

        int finishCount = 0;

        /**
         * A null bitmap marks the member as still waiting for its load.
         */
        static class MemberAvatar {
            String name;
            Bitmap bitmap;
            String id;
            int sex = 0;

            Uri uri;
        }
    }

    /**
     * Each request gets its own AvatarManager, so uri deduplication and completion tracking cover
     * only the members of this one request.
     */
    private class AvatarRequestRunnable implements Runnable {
        private AvatarInfo avatarInfo;
        private AvatarManager avatarManager;

        AvatarRequestRunnable(AvatarInfo avatarInfo) {
            this.avatarInfo = avatarInfo;
            this.avatarManager = new AvatarManager();
        }

        @Override
        public void run() {
            for (AvatarInfo.MemberAvatar ma: avatarInfo.memberAvatarList) {
                if (ma.uri == null || ma.uri.toString().equals("")) {
                    // 头像为空的，生成默认头像，有性别取性别
                    ma.uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(ma.name,ma.id,ma.sex, 1));
                }
            }
            avatarManager.loadImage(avatarInfo);
        }
    }

    /**
     * Both lists change only on the background thread: loadImage runs there from
     * AvatarRequestRunnable, and finishLoad reposts its work there.
     */
    private class AvatarManager {
        List<AvatarInfo> avatarRequestList = new ArrayList<>();
        List<Uri> loadingUrlList = new ArrayList<>();

        void loadImage(AvatarInfo request) {
            avatarRequestList.add(request);
            if (request.memberAvatarList.isEmpty()) {
                finishLoad(new LoadImageTask(this));
            }
            for (AvatarInfo.MemberAvatar ma:request.memberAvatarList) {
                if (loadingUrlList.contains(ma.uri)) {//URL 当前正在被加载
                    continue;
                }
                // Members sharing a uri start a single load, and finishLoad later hands the same
                // bitmap to each of them.
                loadingUrlList.add(ma.uri);

                LoadImageTask task = new LoadImageTask(this);
                task.avatarUrl = ma.uri;
                task.load(ma.name, ma.id, ma.sex);
            }
        }

        /**
         * May be called from a Glide callback thread; posting keeps every list change on the
         * background thread. Members are matched by uri, and one that already has a bitmap is
         * skipped, so finishCount counts each member once.
         */
        void finishLoad(final LoadImageTask loadTask) {
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 筛选所有使用了该 uri 的请求，然后更新状态
                    for (AvatarInfo avatarRequest : avatarRequestList) {
                        for (AvatarInfo.MemberAvatar ma:avatarRequest.memberAvatarList) {
                            if (ma.uri.equals(loadTask.avatarUrl) && ma.bitmap == null) {
                                ma.bitmap = loadTask.bitmap;
                                avatarRequest.finishCount++;
                            }
                        }
                    }
                    // Clearing the uri means a later loadImage call on this manager would start a
                    // fresh load for it.
                    loadingUrlList.remove(loadTask.avatarUrl);

                    // 找出下载完成请求
                    List<AvatarInfo> finishList = new ArrayList<>();
                    for (AvatarInfo avatarRequest : avatarRequestList) {
                        if (avatarRequest.finishCount == avatarRequest.memberAvatarList.size()) {//如果下载数据等于成员头像数据，表示完成
                            Bitmap[] bitmaps = new Bitmap[avatarRequest.memberAvatarList.size()];
                            for (int i = 0; i < avatarRequest.memberAvatarList.size(); i++) {
                                bitmaps[i] = avatarRequest.memberAvatarList.get(i).bitmap;
                            }

                            Bitmap portrait = createPortrait(context, avatarRequest.avatarSize, bitmaps);
                            createDir(avatarPath);
                            // The callback runs on the background thread, so a caller that updates
                            // views must switch to the main thread itself.
                            avatarRequest.callback.onCreated(
                                    portrait,
                                    FileUtils.convertBitmap2File(portrait, avatarPath, avatarRequest.avatarId)
                            );
                            // Removal waits for a second loop because removing from
                            // avatarRequestList while iterating it would throw
                            // ConcurrentModificationException.
                            finishList.add(avatarRequest);
                        }
                    }

                    // 将完成的Request从请求队列中移除
                    for (AvatarInfo avatarRequest : finishList) {
                        avatarRequestList.remove(avatarRequest);
                    }
                }
            });
        }
    }

    /**
     * Directory creation is skipped unless external storage is mounted; mkdirs does nothing when
     * the directory already exists.
     */
    private static void createDir(String savedAddress) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(savedAddress);
            dir.mkdirs();
        }
    }

    /**
     * Holds one uri and the bitmap it produced. Each branch of load ends by calling finishLoad,
     * using a generated default bitmap when there is no uri, the file is missing or Glide fails.
     */
    private class LoadImageTask {
        private Uri avatarUrl;
        private Bitmap bitmap;

        private final AvatarManager avatarManager;

        public LoadImageTask(AvatarManager avatarManager) {
            this.avatarManager = avatarManager;
        }

        public void load(final String name, final String id, final int sex) {
            //如果加载的头像地址为空
            if(this.avatarUrl == null) {
                bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex, 1);
                avatarManager.finishLoad(this);
                return;
            }

            //如果头像文件存在本地
            if (FileUtils.isValidateLocalUri(avatarUrl))
            {
                if(!FileUtils.isFileExistsWithUri(context, avatarUrl)) {//文件不存在
                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex, 1);
                    avatarManager.finishLoad(this);
                    return;
                }
                File file = new File(avatarUrl.getPath());
                // The file's modification time is the cache signature, so a replaced file at the
                // same path is loaded again instead of served from Glide's cache.
                Glide.with(context)
                        .asBitmap()
                        .load(file)
                        .signature(new ObjectKey(file.lastModified()))
                        .error(io.rong.imkit.R.drawable.comm_default_portrait)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                SLog.e("Teams-Log",TAG,"Glide头像生成错误："+name+"==重新生成");
                                bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex, 1);
                                avatarManager.finishLoad(LoadImageTask.this);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                bitmap = resource;
                                // A null resource also falls back to the default bitmap, so the
                                // member is not given a null from Glide.
                                if (bitmap == null) {
                                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex, 1);
                                }
                                avatarManager.finishLoad(LoadImageTask.this);
                                return false;
                            }
                        })
                        .submit();
            }
            else//网络地址
            {
                // Remote and other non-local uris go to Glide as they are, with no signature, so
                // Glide's usual caching by uri applies.
                Glide.with(context)
                        .asBitmap()
                        .load(avatarUrl)
                        .error(io.rong.imkit.R.drawable.comm_default_portrait)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                SLog.e("Teams-Log",TAG,"Glide头像生成错误："+name+"==重新生成");
                                bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex, 1);
                                avatarManager.finishLoad(LoadImageTask.this);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                bitmap = resource;
                                if (bitmap == null) {
                                    bitmap = DefaultPortraitGenerate.generateDefaultAvatarBitmap(name, id, sex, 1);
                                }
                                avatarManager.finishLoad(LoadImageTask.this);
                                return false;
                            }
                        })
                        .submit();
            }
        }
    }

    /**
     * Returns false for null and true only for the android.resource scheme.
     */
    public static boolean uriStartWithAndroidResource(Uri srcUri) {
        return srcUri != null && ContentResolver.SCHEME_ANDROID_RESOURCE.equals(srcUri.getScheme());
    }

    /** The group's assembled portrait file as a file Uri, or null while it has not been made. */
    public static Uri getGroupPortraitUri(String targetId) {
        File file = new File(StorageManager.getInstance().getGroupPortraitSavePath(), targetId);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * The format is file://.
     * A local path that is used locally
     *
     * @return the local file uri of the group portrait.
     */
    public static String getGroupLocalPortrait(String targetId) {
        return String.format("%s%s/%s", SCHEMA, StorageManager.getInstance().getGroupPortraitSavePath(), targetId);
    }
}
