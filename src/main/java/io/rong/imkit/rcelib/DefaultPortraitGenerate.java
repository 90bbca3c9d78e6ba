/*
 * Creates and caches default avatar images for users who have no custom portrait. init must run
 * first, because it sets the staff and group cache directories and the pixel size used for
 * drawing. checkUpdate deletes both caches when the stored version differs from
 * localPortraitVersion. The string-based generateDefaultAvatar overloads turn a nickname, user id,
 * sex and character count into a cache file name. On a cache miss they either ask a registered
 * custom generator or draw the text over a gradient, and save the result as JPEG data under that
 * name. The model overloads read "sex" from a JSON extra string and delegate, and the async
 * variant runs the work on an executor and posts the URI to the UI handler.
 */
package io.rong.imkit.rcelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.DataCleanManager;
import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.R;
import io.rong.imkit.manager.StorageManager;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.picture.tools.ScreenUtils;
import io.rong.imkit.rcelib.net.RceLibMisc;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPortraitGenerate {
    private static final String AVATAR = "avatar";
    private static final String IMAGE = "image";
    private static final String SCHEMA = "file://";

    /**
     * Compared with the persisted version in checkUpdate. Changing this number makes the next
     * checkUpdate delete every cached staff and group portrait.
     */
    public static int localPortraitVersion = 2;
    public static String KEY_VERSION = "keyPortraitVersion";
    /**
     * Width and height in pixels of every drawn avatar. It stays 0 until init runs, and
     * Bitmap.createBitmap rejects a zero size.
     */
    public static int imageSize;
    /**
     * 员工头像保存地址
     */
    private static String localStaffPortraitSavePath;
    /**
     * 群头像保存地址
     */
    private static String localGroupPortraitSavePath;

    //GB2312 区位码分段边界
    private static final int li_SecPosValue[] = {1601, 1637, 1833, 2078, 2274,
            2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
            4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};

    /**
     * Works with li_SecPosValue: entry i covers position codes from li_SecPosValue[i] up to, but
     * not including, li_SecPosValue[i + 1]. Its 24 bounds give exactly 23 ranges, one per letter
     * here; i, u and v have no range.
     */
    private static final String[] lc_FirstLetter = {"a", "b", "c", "d", "e",
            "f", "g", "h", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
            "t", "w", "x", "y", "z"};

    private static final String TAG = "DefaultPortraitGenerate";

    public static void init(Context context) {
        localStaffPortraitSavePath = StorageManager.getInstance().getStaffPortraitSavePath();
        localGroupPortraitSavePath = StorageManager.getInstance().getGroupPortraitSavePath();
        // The resource dimension is passed through ScreenUtils.dip2px before being stored as
        // imageSize.
        imageSize = ScreenUtils.dip2px(context, context.getResources().getDimension(R.dimen.rc_conversation_portrait_size));
    }

    /**
     * 头像版本变化时清理本地默认头像缓存
     *
     * @param context
     */
    public static void checkUpdate(Context context) {
        // The version is read from the TEAMS key-value store when the key exists there. Otherwise
        // it is read from the "PortraitSignle" preferences and copied over. A missing key reads as
        // 0, so on a fresh install 0 != 2 and both caches are cleared once.
        int version = 0;
        SharedPreferences sp = null;
        if (SPUtil.isContainKeyForMMKV(KEY_VERSION, ShareData.TEAMS)) {
            version = TeamsShareDataManager.getInstance().getInt(KEY_VERSION, 0, ShareData.TEAMS);
        } else {
            sp = BaseApplication.getContext().getSharedPreferences("PortraitSignle", Context.MODE_PRIVATE);
            version = sp.getInt(KEY_VERSION, 0);
            TeamsShareDataManager.getInstance().put(KEY_VERSION, version, ShareData.TEAMS);
        }
        if (version != localPortraitVersion) {
            DataCleanManager.deleteFolderFile(localStaffPortraitSavePath, false);
            DataCleanManager.deleteFolderFile(localGroupPortraitSavePath, false);
            // sp is non-null only when the legacy preferences branch was taken. The new version is
            // then written to both stores so the two stay equal.
            if (sp != null) {
                sp.edit().putInt(KEY_VERSION, localPortraitVersion).apply();
            }
            TeamsShareDataManager.getInstance().put(KEY_VERSION, localPortraitVersion, ShareData.TEAMS);
            Log.i(TAG, "staff portail cleared " + localStaffPortraitSavePath);
            Log.i(TAG, "group portail cleared " + localGroupPortraitSavePath);
        }
    }

    /**
     * 异步获取默认头像或者保存默认头像。不会触发请求服务器自定义头像。
     *
     * @param nickname name
     * @param userId   fromUserId
     */
    public static void generateDefaultAvatarAsync(final String nickname, final String userId, final int sex, final PortraitResultCallback callback) {
        // callback must be non-null; it is called on the UI handler after generation finishes on
        // the async executor.
        TaskManager.getInstance().getAsyncExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final String uri = generateDefaultAvatar(nickname, userId, sex);
                TaskManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPortraitUriOnUiThread(uri);
                    }
                });
            }
        });

    }

    /**
     * 生成同步生成默认头像（如果本地保存过，直接返回本地的，没有保存需要同步保存后返回，在子线程执行）。
     * 不会触发请求服务器自定义头像。不要在主线程执行
     *
     * @param nickname  name
     * @param fromUseId userId
     * @param sex       sex
     * @return Uri 字符串
     */
    public static String generateDefaultAvatar(String nickname, String fromUseId, int sex) {
        // Uses two name characters by default.
        return generateDefaultAvatar(nickname, fromUseId, sex, 2);
    }

    /**
     * 同步生成默认头像（可以在主线程执行）。
     * 不会触发请求服务器自定义头像。
     *
     * @param nickname  name
     * @param fromUseId userId
     * @param sex       sex
     * @param count     取名字几位
     * @return Uri
     */
    public static String generateDefaultAvatar(String nickname, String fromUseId, int sex, int count) {
        // Both drawable URIs are resolved on every call, before the robot id checks.
        String kGenerateAvatarUri = RongUtils.getUrlPathFromDrawableRes(BaseApplication.application, R.drawable.qf_ic_file_transfer);
        String kGenerateApprovalRobotAvatarUri = RongUtils.getUrlPathFromDrawableRes(BaseApplication.application, R.drawable.comm_ic_group_approval);
        //文件传输助手，审批助手特殊处理
        if (TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), fromUseId)) {
            return kGenerateAvatarUri;
        } else if (TextUtils.equals(FeatureConfigManager.getInstance().getApprovalRobotId(), fromUseId)) {
            return kGenerateApprovalRobotAvatarUri;
        }
        // The returned URI is the expected cache path, built by the same rule as the file name in
        // generateDefaultAvatarBitmap. It is returned even when generation produced nothing, for
        // example for an empty nickname, so the file may not exist.
        String avatarUri = getUserLocalPortrait(nickname, fromUseId, count);
        boolean isExit = FileUtils.isFileExistsWithUri(BaseApplication.getContext(), Uri.parse(avatarUri));
        Bitmap mBitmap;
        if (!isExit) {
            mBitmap = generateDefaultAvatarBitmap(nickname, fromUseId, sex, count);
            //生成头像后，mBitmap暂无业务逻辑使用，所以mBitmap 进行了回收操作。
            if (mBitmap != null && !mBitmap.isRecycled()) {
                // Only the file on disk is needed here, so the bitmap's pixel memory is released
                // at once.
                mBitmap.recycle();
            }
        }
        return avatarUri;
    }

    /**
     * 同步生成默认头像bitmap（可以在主线程执行）。
     * 不会触发请求服务器自定义头像。
     *
     * @param nickname  name
     * @param fromUseId userId
     * @param sex       sex
     * @param count     取名字几位
     * @return Bitmap
     */
    public static Bitmap generateDefaultAvatarBitmap(String nickname, String fromUseId, int sex, int count) {
        // Example: nickname "Tom", id "u1", count 2. ASCII characters pass through
        // getAllFirstLetter unchanged, giving "Tom_u1_2". getUserLocalPortrait must build the same
        // name, or lookups never hit.
        String localPortraitName = String.format("%s_%s_%d", getAllFirstLetter(nickname), fromUseId, count);
        File localPortrait = new File(localStaffPortraitSavePath, localPortraitName);
        if (localPortrait.exists()) {
            // A cached file is decoded and returned without consulting the custom generator.
            return BitmapFactory.decodeFile(localPortrait.getAbsolutePath());
        }
        // A registered custom generator wins over the built-in drawing, even for an empty
        // nickname. A null result from it is returned as is and nothing is saved.
        RceLibMisc.CustomPortraitGenerator generator = RceLibMisc.getCustomPortraitGenerator();
        if (generator != null) {
            Bitmap bitmap = generator.getPortrait(nickname, fromUseId, sex);
            if (bitmap != null) {
                saveBitmap(bitmap, localPortraitName);
            }
            return bitmap;
        }
        if (TextUtils.isEmpty(nickname)) {
            return null;
        }
        // isChinese needs every character in the CJK range. Example: "王小明" with count 2 gives
        // "小明", while a mixed name such as "王A" falls to the first-character branch and gives "王".
        // For "alice" the branch gives "A", and for "1abc" it gives "1", since only Latin letters
        // are upper-cased.
        boolean isHasChinese = isChinese(nickname);
        String showName = null;
        if (isHasChinese) {
            if (nickname.length() > count) {
                //汉字取后 count 位
                showName = nickname.substring(nickname.length() - count, nickname.length());
            } else {
                //不足 count 位取全部
                showName = nickname;
            }
        } else {
            //首字母
            String firstLetter = String.valueOf(nickname.charAt(0));
            //只有是字母才转大写
            if (firstLetter.matches("[a-zA-Z]")) {
                firstLetter = firstLetter.toUpperCase();
            }
            showName = firstLetter;
        }
        if (TextUtils.isEmpty(showName)) {
            showName = "A";
        }

        // The text takes about two thirds of the width, shared by the characters. Example:
        // imageSize 120 with two characters gives (int) (0.66 * 120 / 2) = 39, and with one
        // character it gives 79.
        int textSize = (int) (0.66 * imageSize / showName.length());

        // Sex 1 selects the purple gradient, and any other value, including unknown ones, selects
        // the blue one; the text is white either way.
        int[] bgColor = getGradientColors(sex);
        String fontColor = getTextColorRGB(sex);
        //四个用于计算字在文章中的位置的参数
        Rect bounds = new Rect();
        //生成位图
        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.RGB_565);
        //获取画笔
        Paint paint = new Paint();
        //设置画笔类型
        paint.setStyle(Paint.Style.FILL);
        //设置颜色
        paint.setColor(Color.parseColor(fontColor));
        //设置字体的大小
        paint.setTextSize(textSize);
        //设置抗锯齿
        paint.setAntiAlias(true);
        //图像抖动处理
        paint.setDither(true);
        //居中
        paint.setTextAlign(Paint.Align.CENTER);

        //计算字在文章中的位置
        paint.getTextBounds(showName, 0, showName.length(), bounds);

        // The text drawn below is centered horizontally by Paint.Align.CENTER. Its baseline is
        // height / 2 - (descent + ascent) / 2, and because ascent is negative this moves the
        // baseline down by half the glyph height. Example: height 120, ascent -30, descent 8 gives
        // 60 + 11 = 71.
        bounds.offset(0, -bounds.top);
        //获取Canvas对象，该对象可以在指定Bitmap中绘图
        Canvas canvas = getCanvas(bitmap, bgColor);
        //将文字绘制到位图中间位置
        canvas.drawText(showName, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2), paint);
        // The bitmap is saved under the same name that the cache check above looks for.
        saveBitmap(bitmap, localPortraitName);
        return bitmap;
    }

    /**
     * The gradient runs diagonally from the top-left to the bottom-right corner. The null
     * positions array spreads the colors evenly, and CLAMP holds the end colors. The returned
     * canvas is bound to the same bitmap, so later text drawing lands on top of this background.
     */
    private static Canvas getCanvas(Bitmap bitmap, int[] colorBg) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new LinearGradient(0, 0, bitmap.getWidth(), bitmap.getHeight(), colorBg, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        return canvas;
    }

    /**
     * 生成默认头像（如果本地保存过，直接返回本地的，没有保存需要同步保存后返回，在子线程执行）。
     * 不会触发服务器请求自定义头像。
     *
     * @param userInfo info
     * @return uri
     */
    public static String generateDefaultAvatar(UserInfo userInfo) {
        // A null user gives null. A missing "sex" key reads as 0 through optInt, and malformed
        // JSON is logged and falls through to sex 0.
        if (userInfo == null) return null;
        String extra = userInfo.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                int sex = jsonObject.optInt("sex");
                return generateDefaultAvatar(userInfo.getName(), userInfo.getUserId(), sex);
            } catch (JSONException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        return generateDefaultAvatar(userInfo.getName(), userInfo.getUserId(), 0);
    }

    /**
     * @param info 通讯录朋友
     * @return uri
     */
    public static String generateDefaultAvatar(SearchStaffInfo info) {

        // Same sex handling as the UserInfo overload; info.getId() is used as the user id in the
        // cache name.
        String extra;
        if (info == null) return null;
        extra = info.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(extra);
                int sex = jsonObject.optInt("sex");
                return generateDefaultAvatar(info.getName(), info.getId(), sex);
            } catch (JSONException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        return generateDefaultAvatar(info.getName(), info.getId(), 0);
    }

    /**
     * 群成员
     *
     * @param groupMemberInfo 群成员信息，为null返回null
     * @return uri
     */
    public static String generateDefaultAvatar(GroupMemberInfo groupMemberInfo) {
        // Same sex handling as the UserInfo overload; the member id forms the cache name.
        String extra;
        if (groupMemberInfo == null) return null;
        extra = groupMemberInfo.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(extra);
                int sex = jsonObject.optInt("sex");
                return generateDefaultAvatar(groupMemberInfo.getName(), groupMemberInfo.getMemberId(), sex);
            } catch (JSONException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        return generateDefaultAvatar(groupMemberInfo.getName(), groupMemberInfo.getMemberId(), 0);
    }

    /**
     * 生成默认头像（如果本地保存过，直接返回本地的，没有保存需要同步保存后返回，在子线程执行）。
     * 不会触发服务器请求自定义头像
     *
     * @param staffInfo info
     * @return uri
     */
    public static String generateDefaultAvatar(StaffInfo staffInfo) {
        // Same sex handling as the UserInfo overload, keyed by staffInfo.getUserId().
        if (staffInfo == null) return null;
        String extra = staffInfo.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(extra);
                int sex = jsonObject.optInt("sex");
                return generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId(), sex);
            } catch (JSONException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        return generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId(), 0);
    }

    /**
     * 在SD卡上创建文件夹
     */
    private static void createDir(String savedAddress) {
        //外部存储未挂载时不创建
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The mkdirs result is not checked. If the directory still does not exist, the
            // FileOutputStream in saveBitmap throws FileNotFoundException, which is caught there.
            File path = new File(savedAddress);
            path.mkdirs();
        }
    }

    /**
     * 保存bitmap--->jpg图片
     *
     * @param bm
     */
    private static String saveBitmap(Bitmap bm, String imageUrlName) {
        // Files are written to the staff directory even for group callers. The name has no
        // extension, and quality 100 JPEG is written from the RGB_565 bitmap.
        createDir(localStaffPortraitSavePath);
        File f = new File(localStaffPortraitSavePath, imageUrlName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // 保存图片失败删除图片
            try {
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e1) {

            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "saveBitmap Exception :" + e.getMessage());
        } finally {
            // A second close after the successful path is harmless for a FileOutputStream.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return SCHEMA + f.getPath();
    }

    /**
     * 生成背景色（暂时不用）
     *
     * @param type 性别
     * @return color string
     */
    private static String getBgColorRGB(int type) {
        // Type 1 maps to the second color; 0 and any other value map to the first.
        String[] colors = new String[]{"#60AFEB", "#A589E8"};
        if (type == 0) {
            return colors[0];
        } else if (type == 1) {
            return colors[1];
        }

        return colors[0];

    }

    /**
     * 生成背景渐变色
     *
     * @param sex 性別
     * @return 渐变色数组
     */
    private static int[] getGradientColors(int sex) {
        if (sex == 1) {
            return new int[]{Color.parseColor("#6155F5"), Color.parseColor("#A58DEF")};
        } else {
            return new int[]{Color.parseColor("#008CFF"), Color.parseColor("#00C0E8")};
        }
    }

    /**
     * 生成字体颜色
     *
     * @param type 性别
     * @return 颜色字符串
     */
    private static String getTextColorRGB(int type) {
        // Both entries are white, so every sex value yields white text.
        String[] colors = new String[]{"#FFFFFF", "#FFFFFF"};
        if (type == 0) {
            return colors[0];
        } else if (type == 1) {
            return colors[1];
        }

        return colors[0];
    }


    /**
     * 根据char 获取对应ASCLL 码
     *
     * @param ch 索引
     * @return 返回ASCII
     */
    private static int getAscii(char ch) {
        // The bytes come from the platform default charset. Only one- and two-byte encodings are
        // handled, and other lengths give 0. In the two-byte case, adding 256 turns a negative
        // signed byte into its unsigned value. The result is the unsigned 16-bit code minus 65536.
        // Example: bytes 0xB0 and 0xA1 give 256 * 176 + 161 - 65536 = -20319.
        byte uniCode[] = null;
        uniCode = String.valueOf(ch).getBytes();
        if (uniCode.length == 1) {
            // 单字节
            return (int) uniCode[0];
        } else if (uniCode.length == 2) {
            // 双字节，汉字
            int highByte = 256 + uniCode[0];
            int lowByte = 256 + uniCode[1];
            return (256 * highByte + lowByte - 256 * 256);
        } else {
            return 0;
        }
    }

    /**
     * 获取控件的截屏
     *
     * @param v 控件
     * @return bitmap
     */
    public static Bitmap takeScreenShot(View v) {
        // 设置是否可以进行绘图缓存
        v.setDrawingCacheEnabled(true);
        // 如果绘图缓存无法，强制构建绘图缓存
        v.buildDrawingCache();
        // 返回这个缓存视图
        return v.getDrawingCache();
    }

    /**
     * 获取字符串中每个字的首字母
     */
    public static String getAllFirstLetter(String oriStr) {
        // Each char is mapped on its own, so a supplementary character is split into two surrogate
        // halves. Null or blank input gives "". ASCII stays as is, so "Tom" becomes "Tom", while
        // level-one GB2312 hanzi become lowercase letters.
        String str = "";
        String strTemp = "";
        if (oriStr == null || oriStr.trim().length() == 0) {
            return strTemp;
        }
        int strLength = oriStr.length();
        for (int i = 0; i < strLength; i++) {
            str = oriStr.substring(i, i + 1);
            strTemp += getFirstLetter(str);
        }
        return strTemp;
    }

    /**
     * Blank input, including a single space, returns "", so spaces vanish from the cache name.
     */
    private static String getFirstLetter(String oriStr) {
        String str = "";
        if (oriStr == null || oriStr.trim().length() == 0) {
            return str;
        }

        // Encoding as GB2312 and decoding as ISO8859-1 maps each byte to one char. A length above
        // 1 therefore means a two-byte GB2312 character. Characters GB2312 cannot encode become a
        // single replacement byte and are returned as that one character.
        str = conversionStr(oriStr, "GB2312", "ISO8859-1");


        if (str.length() > 1) // 双字节字符
        {
            // Subtracting 160 from each byte gives the row and column, and the code is row * 100 +
            // column. Example: bytes 0xB0 and 0xA1 give 16 * 100 + 1 = 1601, the first range, so
            // the result is "a".
            int lngAsc = (str.charAt(0) - 160) * 100 + (str.charAt(1) - 160);
            if (lngAsc > 1600 && lngAsc < 5590) {
                // The loop stops at i = 22, so li_SecPosValue[i + 1] never goes past index 23. A
                // code of 5589 falls in the last range and gives "z".
                for (int i = 0; i < 23; i++) {
                    if (lngAsc >= li_SecPosValue[i] && lngAsc < li_SecPosValue[i + 1]) {
                        str = lc_FirstLetter[i];
                        break;
                    }
                }
            } else // 非汉字字符,如图形符号
            {
                // Two-byte symbols outside the level-one hanzi codes are decoded back to the
                // original character and then cut to one char.
                str = conversionStr(str, "ISO8859-1", "GB2312");
                str = str.substring(0, 1);
            }
        }
        return str;
    }

    /**
     * If either charset is unsupported, the message is printed and the input is returned
     * unchanged.
     */
    private static String conversionStr(String str, String charsetName, String toCharsetName) {
        try {
            str = new String(str.getBytes(charsetName), toCharsetName);
        } catch (UnsupportedEncodingException ex) {
            System.out.println("字符串编码转换异常：" + ex.getMessage());
        }
        return str;
    }

    /**
     * 产生随机抽取的英文
     *
     * @return 返回字符串
     */
    private static String generateRandomCharacter() {
        //声明一个String类型变量
        String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        //生成随机数
        Random random = new Random();
        // nextInt(26) yields 0 to 25, one index per letter A to Z.
        int number = random.nextInt(26);

        return String.valueOf(str.charAt(number));
    }

    /**
     * 返回true 全部中文
     *
     * @param str 需要判定的字符串
     * @return boolean
     */

    public static boolean isChinese(String str) {
        // An empty string has no characters to reject and returns true.
        // generateDefaultAvatarBitmap checks for an empty nickname before calling this.
        if (null == str) {
            return false;
        }
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (!isChinese(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取用户本地默认保存位置（固定规则的默认头像）
     *
     * @param nickname 名字
     * @param fromUseId userId
     * @param count 取几位
     * @return uri
     */
    public static String getUserLocalPortrait(String nickname, String fromUseId, int count) {
        return String.format("%s%s/%s_%s_%d", SCHEMA, localStaffPortraitSavePath, getAllFirstLetter(nickname), fromUseId, count);
    }

    /**
     * 获得Uri
     *
     * @param resources context
     * @param id 资源 id
     * @return uri
     */
    public static Uri getDrawableUri(Context resources, int id) {
        Resources r = resources.getResources();
        return Uri.parse("android.resource://" + r.getResourcePackageName(id) + "/"
                + r.getResourceTypeName(id) + "/" + r.getResourceEntryName(id));
    }

    /**
     * 判断字符是否是中文
     *
     * @param c 字符
     * @return 是否
     */
    public static boolean isChinese(char c) {
        // Only the basic CJK Unified Ideographs block counts. Extension ideographs and CJK
        // punctuation such as "·" fail the test, so names containing them take the first-character
        // branch.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    /**
     * Receives the cache URI on the UI handler after generateDefaultAvatarAsync finishes.
     */
    public interface PortraitResultCallback {
        void onPortraitUriOnUiThread(String uri);
    }

}
