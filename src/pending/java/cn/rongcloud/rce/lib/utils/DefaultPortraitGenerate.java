package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.RceLibMisc;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffExtraInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.Gson;

import io.rong.common.FileUtils;
import io.rong.imageloader.utils.StorageUtils;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * 系统默认头像生成
 */
public class DefaultPortraitGenerate {

    private static final String TAG = "DefaultPortraitGenerate";
    private static final String SCHEMA = "file://";
    /**
     * Directory for the generated files. It stays null until init runs.
     */
    private static String SAVED_ADDRESS;

    /**
     * Holds 24 ascending lower bounds, each paired with the next one to form a range. Range i maps
     * to lc_FirstLetter[i], so the 23 letters must stay aligned with these bounds.
     */
    private static final int[] li_SecPosValue = {1601, 1637, 1833, 2078, 2274, 2302,
            2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390,
            4558, 4684, 4925, 5249, 5590};
    private static final String[] lc_FirstLetter = {"a", "b", "c", "d", "e", "f", "g",
            "h", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "w", "x", "y", "z"};


    public static void init(Context context) {
        String cachePath = FileUtils.getCachePath(context ,"image");
        // Falls back to a cache directory named after the package when FileUtils reports no cache
        // path.
        File cacheDir = TextUtils.isEmpty(cachePath) ? StorageUtils.getOwnCacheDirectory(context ,context.getPackageName() + "/cache/image/") : new File(cachePath);

        SAVED_ADDRESS = cacheDir.getAbsolutePath();
    }

    public interface PortraitResultCallback {
        void onPortraitUriOnUiThread(String portraitUri);
    }

    public static void generateDefaultAvatarAsync(final String name, final String userId, final int sex, final PortraitResultCallback callback) {
        // Drawing and file writing run on the async executor. The result is posted to the UI
        // handler so the callback runs on the main thread, and callback must not be null.
        TaskManager.getInstance().getAsyncExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final String uri = generateDefaultAvatar(name, userId, sex);
                TaskManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPortraitUriOnUiThread(uri);
                    }
                });
            }
        });
    }

    /*
     *  生成头像 并存储本地
     */
    public static String generateDefaultAvatar(String name, String userId, int sex){
        String letter = getAllFirstLetter(name) + "_" + userId;
        File file = new File(SAVED_ADDRESS, letter);
        Bitmap bitmap = generateDefaultAvatarBitmap(name, userId, sex);
        // After the save only the file is needed, so the pixel memory is freed and callers get
        // just the path.
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // The URI is rebuilt from the same name that saveBitmap used, so both must keep
        // getAllFirstLetter(name) + "_" + userId.
        String portraitUri = SCHEMA + file.getPath();
        UserTask.getInstance().updateStaffPortraitToLocal(userId, portraitUri, "", 0);
        return portraitUri;
    }

    /**
     *  生成头像 并 存储本地
     */
    public static Bitmap generateDefaultAvatarBitmap(String name, String userId, int sex){
        String letter = getAllFirstLetter(name) + "_" + userId;
        // 如果有个性化头像生成器，先走个性化创造头像 如果无 走默认头像创建
        RceLibMisc.CustomPortraitGenerator customPortraitGenerator = RceLibMisc.getCustomPortraitGenerator();
        // A custom generator replaces the built-in drawing. Its bitmap is saved under the same
        // file name, and a null bitmap is returned without anything being saved.
        if (customPortraitGenerator != null) {
            Bitmap bitmap = customPortraitGenerator.getPortrait(name, userId, sex);
            if (bitmap != null) {
                saveBitmap(bitmap, letter);
            }
            return bitmap;
        }
        String sign ;
        if (TextUtils.isEmpty(name)) {
            sign = null;
        } else {
            // An all-Chinese name shows its last character, so a two-character name shows its
            // second one. Any other name shows its first character, upper-cased if it is an ASCII
            // letter: "bob" gives "B".
            if (isChinese(name)) {
                sign = String.valueOf(name.charAt(name.length() -1 ));
            } else {
                sign = String.valueOf(name.charAt(0));
                if (sign.matches("[a-zA-Z]")) {
                    sign = sign.toUpperCase();
                }
            }
        }
        if (sign == null) {
            // A null or empty name draws "A".
            sign = "A";
        }
        String colorString = getColorRGB(sex) ;
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(55);
        textPaint.setAntiAlias(true);//去锯齿
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(colorString));
        Rect bounds = new Rect();
        textPaint.getTextBounds(sign, 0, sign.length(), bounds);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(sign); //返回文字宽度

        // Centres the text horizontally: a text width of 30 starts it at (120 - 30) / 2 = 45.
        int bounsX = (int) ((120 - textWidth) / 2);
        // The baseline sits below the vertical middle by half the ascent, minus 6. An ascent of
        // -50 gives 60 + 25 - 6 = 79.
        int bounsY = (int) (60
                + Math.abs(fontMetrics.ascent) / 2 - 6);
        canvas.drawText(sign, bounsX, bounsY, textPaint);
        saveBitmap(bitmap, letter);

        return bitmap;
    }

    /**
     * 生成默认头像
     */
    public static String generateDefaultAvatar(UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(userInfo.getExtra())) {
            // The extra JSON supplies the sex that picks the background colour. Without an extra,
            // -1 selects the default colour.
            StaffExtraInfo extraInfo = new Gson().fromJson(userInfo.getExtra(), StaffExtraInfo.class);
            return generateDefaultAvatar(userInfo.getName(), userInfo.getUserId(), extraInfo.sex);
        }
        return generateDefaultAvatar(userInfo.getName(), userInfo.getUserId(), -1);
    }

    /**
     * 根据searchStaffInfo生成默认头像
     */
    public static String generateDefaultAvatar(SearchStaffInfo searchStaffInfo) {
        if (searchStaffInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(searchStaffInfo.getPortraitUrl())) {
            return searchStaffInfo.getPortraitUrl();
        }
        if (!TextUtils.isEmpty(searchStaffInfo.getExtra())) {
            StaffExtraInfo staffExtraInfo = new Gson().fromJson(searchStaffInfo.getExtra(), StaffExtraInfo.class);
            return generateDefaultAvatar(searchStaffInfo.getName(), searchStaffInfo.getId(), staffExtraInfo.sex);
        }

        return generateDefaultAvatar(searchStaffInfo.getName(), searchStaffInfo.getId(), -1);

    }

    /**
     * 生成默认头像
     */
    public static String generateDefaultAvatar(GroupMemberInfo info) {
        if (info == null) return null;
        // An existing portrait URL is returned as it is, and nothing is generated or saved.
        if (!TextUtils.isEmpty(info.getPortraitUrl())) {
            return info.getPortraitUrl();
        }
        if (!TextUtils.isEmpty(info.getExtra())) {
            StaffExtraInfo extraInfo = new Gson().fromJson(info.getExtra(), StaffExtraInfo.class);
            return generateDefaultAvatar(info.getName(), info.getMemberId(), extraInfo.sex);
        }
        return generateDefaultAvatar(info.getName(), info.getMemberId(), -1);
    }

    public static String generateDefaultAvatar(StaffInfo staffInfo) {
        if (staffInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
            return staffInfo.getPortraitUrl();
        }
        // The large portrait URL is used only when the normal URL is empty.
        if (!TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
            return staffInfo.getPortraitBigUrl();
        }
        if (!TextUtils.isEmpty(staffInfo.getExtra())) {
            StaffExtraInfo extraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
            return generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId(), extraInfo.sex);
        }
        return generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId(), -1);
    }


    /**
     * 创建目录
     *
     * @param path 路径
     */
    private static void createDir(String path) {

        // 判断SD卡是否已挂载
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    /**
     * 保存Bitmap到本地
     *
     * @param bm        Bitmap
     * @param imageName 图片名称
     */
    private static String saveBitmap(Bitmap bm, String imageName) {
        File myDbCaptureFile = new File(SAVED_ADDRESS, imageName);
        try {
            // Each save overwrites the file, as a JPEG at quality 100.
            FileOutputStream out = new FileOutputStream(myDbCaptureFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // A write that fails after the file was opened can leave a partial file, so that
                // file is deleted.
                if (myDbCaptureFile.exists()) {
                    myDbCaptureFile.delete();
                }
            } catch (Exception e1) {
            }
        } catch (Exception e) {
            RceLog.e(TAG, "saveBitmap Exception :" + e.getMessage());
        }
        // The URI is built and returned whether or not the write succeeded.
        return SCHEMA + myDbCaptureFile.getPath();
    }

    /**
     * 返回RBG颜色值
     *
     * @param level 性别 用来确定RBG颜色值
     */
    private static String getColorRGB( int level) {
        String[] colorList ={"#4273F6","#885BEF","#59C2AB"};
        // Sex 1 picks the second colour. 0 and every other value, including -1, pick the first.
        if (level == 0) {
           return colorList[0];
        } else if ( level == 1) {
            return colorList[1];
        }
        return colorList[0];
    }

    /**
     * 获取字符的编码值
     */
    private static int getAscii(char c) {
        String sign = String.valueOf(c);
        byte[] bs = sign.getBytes();
        int result = 0;
        switch (bs.length) {
            case 1:
                result = bs[0];
                break;
            case 2:
                result = (bs[0] + 256) * 256 + (bs[1] + 256);

                result = result - 65536;
                break;
        }
        return result;
    }

    /**
     * 获取图片截图
     *
     * @param v View
     */
    public static Bitmap takeScreenShot(View v) {
        // Enables and builds the view's drawing cache, then returns the cached bitmap.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * 获取汉字串拼音首字母，英文字符不变 chs 汉字串
     *
     * @return 汉语拼音首字母
     */
    public static String getAllFirstLetter(String chs) {
        String ret = "";
        // Null or blank input gives an empty string.
        if (chs == null || chs.trim().length() == 0) {
            return ret;
        }
        for (int i = 0; i < chs.length(); i++) {
            // Each character is converted on its own. Whitespace characters yield "" and are
            // dropped, and ASCII letters pass through, so "a b" gives "ab".
            ret += getFirstLetter(chs.substring(i, i + 1));
        }
        return ret;
    }

    /**
     * 获取一个汉字串拼音首字母，英文字符不变 chs 汉字串
     *
     * @return 汉语拼音首字母
     */
    private static String getFirstLetter(String chs) {
        if (chs == null || chs.trim().length() == 0) {
            return "";
        }
        // Encoding as GB2312 and decoding as ISO8859-1 turns each byte into one char. A two-byte
        // GB2312 character therefore gives length 2, while ASCII stays at length 1.
        String ret = conversionStr(chs, "GB2312", "ISO8859-1");
        if (ret.length() > 1) { // 如果首字母是汉字，转换为拼音
            // Each byte minus 160 gives a two-digit area and a position, combined as area * 100 +
            // position.
            int ascii = (ret.charAt(0) - 160) * 100 + (ret.charAt(1) - 160); // 汉字的区位码
            if (ascii > 1600 && ascii < 5590) {
                // The loop stops at i = 22, so i + 1 stays within the 24 bounds of li_SecPosValue.
                for (int i = 0; i < 23; i++) { // 判断汉字内码的位置
                    if (ascii >= li_SecPosValue[i] && ascii < li_SecPosValue[i + 1]) {
                        return lc_FirstLetter[i];
                    }
                }
                return ret;
            }
            // Outside that range the bytes are decoded back, so the original character itself is
            // returned.
            ret = conversionStr(ret, "ISO8859-1", "GB2312").substring(0, 1);
        }
        return ret;
    }

    /**
     * 字符串编码转换 String 字符串 String charset1 原编码方式 String charset2 现编码方式 String 字符串
     */
    private static String conversionStr(String str, String charset1, String charset2) {
        try {
            // An unsupported charset name leaves the string unchanged.
            str = new String(str.getBytes(charset1), charset2);
        } catch (UnsupportedEncodingException e) {
            System.out.println("字符串编码转换异常：" + e.getMessage());
        }
        return str;
    }

    /**
     * 随机生成一个英文字母
     */
    private static String generateRandomCharacter() {

        String sourceStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 1; i++) {
            // 26是26个英文字母
            int number = random.nextInt(26);
            s.append(sourceStr.charAt(number));
        }

        return s.toString();
    }

    public static boolean isChinese(String strName) {
        // Returns true only when every char is in the CJK range, so an empty string counts as
        // Chinese.
        if (strName == null) {
            return false;
        }
        char[] ch = strName.toCharArray();
        for (char c : ch) {
            if (!isChinese(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isChinese(char c) {
        // U+4E00 to U+9FA5 is the main CJK Unified Ideographs block. Chars outside it, such as CJK
        // punctuation, return false.
        if (c >= 0x4E00 && c <= 0x9FA5)// 根据字节码判断
            return true;
        return false;
    }
}
