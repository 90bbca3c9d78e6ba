package com.brivario.teams.qrcode.qrcodemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.UriUtils;
import cn.rongcloud.common.util.log.SLog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.brivario.teams.qrcode.analyze.RGBLuminanceSource;
import com.brivario.teams.qrcode.barcodescanner.camera.BitmapLuminanceSource;
import com.brivario.teams.qrcode.client.DecodeFormatManager;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 二维码生成与识别方法
 */
public class QRCodeManager {
    private static final String TAG = "QRCodeManager";
    /**
     * 用于加入群组时的分隔符
     */
    public static final String DELIMITER = "&";
    public static final String DEVICES_TYPE_INT = "DevicesTypeInt";
    /**
     * Prefixes that mark what kind of payload a scanned string carries. PREFIX_GROUP equals the
     * literal that generateEncodeGroupQR joins with DELIMITER, and CONFIG_PREFIX ends in the
     * "key=" marker that the group parsing helpers split on.
     */
    public static final String PREFIX_LOGIN = "RCE_LOGIN@";
    public static final String PREFIX_USER = "RCE_USER@";
    public static final String PREFIX_GROUP = "rce://group/join?code&";
    public static final String QFIN_ACCESS = "QFIN_ACCESS@";
    public static final String CONFIG_PREFIX = "/QR.html?key=";
    public static final String PREFIX_VPN = "VPN_360@";


    public static void init() {
    }

    /**
     * 生成二维码
     *
     * @param content 二维码描述
     * @param width 二维码宽度
     * @param height 二维码高度
     * @param logoBm 扫码二维码，logo图标信息
     *
     * @return 二维码对应图片信息
     */
    public static Bitmap generateImage(String content, int width, int height, Bitmap logoBm) {
        // Null or empty content returns null instead of an image, and so does a WriterException,
        // so callers must handle a null bitmap.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {

	      /*----start---- 得到缩放之后的logo*/
            Bitmap scaleLogo = getScaleLogo(logoBm, width, height);
            //logo在二维码中居中放置时的左上角坐标
            int offsetX = width / 2;
            int offsetY = height / 2;
            // With no logo both sizes stay 0, so the logo-region test in the loop never matches
            // and every pixel comes from the QR matrix.
            int scaleWidth = 0;
            int scaleHeight = 0;
            if (scaleLogo != null) {
                scaleWidth = scaleLogo.getWidth();
                scaleHeight = scaleLogo.getHeight();
                // Example: a 500x500 code with a logo scaled to 100x100 gives offsets (200, 200),
                // so the logo covers x and y from 200 to 299.
                offsetX = (width - scaleWidth) / 2;
                offsetY = (height - scaleHeight) / 2;
            }
            /*---end----*/
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            //字符编码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //容错等级
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            //边距
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter writer = new QRCodeWriter();

            // The loop below reads the matrix only inside the requested width x height.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width,
              height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //在logo图标内的元素
                    if (x >= offsetX
                      && x < offsetX + scaleWidth
                      && y >= offsetY
                      && y < offsetY + scaleHeight) {
                        // The logo pixel is read at coordinates relative to its own top-left
                        // corner. A value of 0 (fully transparent) lets the QR module underneath
                        // show through. Any other value, semi-transparent ones included, replaces
                        // the module.
                        int pixel = scaleLogo.getPixel(x - offsetX, y - offsetY);
                        if (pixel == 0) {
                            if (bitMatrix.get(x, y)) {
                                // Set modules become opaque black (0xff000000) and unset ones
                                // opaque white (0xffffffff).
                                pixel = 0xff000000;
                            } else {
                                pixel = 0xffffffff;
                            }
                        }
                        // Pixels are stored row-major at y * width + x. With width 500, the point
                        // (3, 2) lands at index 1003.
                        pixels[y * width + x] = pixel;
                    } else {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = 0xff000000;
                        } else {
                            pixels[y * width + x] = 0xffffffff;
                        }
                    }

                }
            }
            // ARGB_8888 keeps the alpha of the logo pixels copied above.
            Bitmap bitmap = Bitmap.createBitmap(width, height,
              Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes synchronously on the caller's thread, so the callback has run by the time this
     * returns.
     */
    public static void discernImage(Bitmap bitmap, AnalyzeCallback analyzeCallback) {
        analyzeBitmap(bitmap, analyzeCallback);
    }

    /**
     * 功能：识别二维码图片
     */
    public static void discernImage(final String src, final AnalyzeCallback analyzeCallback) {
        // The callback is used here without a null check, so callers must pass one.
        if (TextUtils.isEmpty(src)) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        if (!FileUtil.isWebFile(src) && !src.startsWith("content://") && !src.startsWith("file://")) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }

        if (FileUtil.isWebFile(src)) {//如果是网络图片
            // Network images are fetched and decoded on a new thread, so the callback runs on that
            // thread. If getImage throws, onAnalyzeFailed is called.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        bitmap = getImage(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                        analyzeCallback.onAnalyzeFailed();
                        return;
                    }
                    analyzeBitmap(bitmap, analyzeCallback);
                }
            }).start();

        } else {//如果是本地图片
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 设置成了true,不占用内存，只获取bitmap宽高
            options.inJustDecodeBounds = true;
            // A file or content URI, read as a file (a content URI without one is copied to the cache).
            File local = UriUtils.uriToFile(BaseApplication.getContext(), Uri.parse(src));
            String path = local == null ? null : local.getPath();
            // While inJustDecodeBounds is true, decodeFile returns no bitmap and only fills
            // outWidth and outHeight. These are -1 when the file cannot be read, and that case
            // still ends with a sample size of 1 below.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            float realWidth = options.outWidth;
            float realHeight = options.outHeight;
            SLog.d("Teams-Log", TAG, "真实图片高度：" + realHeight + "宽度:" + realWidth);
            // 视情况按照宽或者高来压缩
            int be = 0;
            // The longer side is divided by 400. Example: 3000x4000 gives be = 10, which the
            // decoder rounds down to a power of two and so applies as 8. A 300x200 image gives 0,
            // which is raised to 1.
            if (realHeight > realWidth) {
                be = (int) (realHeight / 400);
            } else {
                be = (int) (realWidth / 400);
            }
            if (be <= 0) {
                be = 1;
            }
            //设置缩放比例
            options.inSampleSize = be;
            //重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
            options.inJustDecodeBounds = false;
            Bitmap sampleSize = BitmapFactory.decodeFile(path, options);
            if (sampleSize != null) {
                SLog.d("Teams-Log", TAG, "缩略图高度：" + sampleSize.getHeight() + "宽度:" + sampleSize.getWidth());
                // The sampled bitmap is enlarged three times before decoding. Example: 4000x3000
                // sampled by 8 gives 500x375, which becomes 1500x1125. The callback receives this
                // enlarged bitmap.
                bitmap = zoomImg(sampleSize, sampleSize.getWidth() * 3, sampleSize.getHeight() * 3);
                analyzeBitmap(bitmap, analyzeCallback);
            } else {
                analyzeBitmap(bitmap, analyzeCallback);
            }


        }


    }


    /**
     * 对图片进行放大或缩小
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        // Each axis is scaled on its own, so the aspect ratio changes unless the new sizes are
        // proportional. Example: 100x50 to 300x150 uses 3.0 on both axes. The filter flag passed
        // below smooths the result.
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //得到新的图片
        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

        return newBm;
    }


    /**
     * 将二维码图片解码
     */
    public static Result scanningImage(String path) {
        // Takes a plain filesystem path and works synchronously on QR codes only. It returns null
        // when the path is empty or missing, or when no code is decoded.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 先获取原大小
        Bitmap scanBitmap = BitmapFactory.decodeFile(path, options);


        options.inJustDecodeBounds = false; // 获取新的大小
        // outHeight was filled by the bounds pass above; setting inJustDecodeBounds to false does
        // not clear it. Example: a height of 1000 gives 5, which the decoder applies as 4.
        // Anything under 200 pixels high falls back to 1.
        int sampleSize = (int) (options.outHeight / (float) 200);

        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        scanBitmap = BitmapFactory.decodeFile(path, options);

        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Result result = null;
        try {
            result = reader.decode(bitmap1, hints);
            return result;
        } catch (NotFoundException | ChecksumException | FormatException e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * 从bitmap中获取二维码信息
     */
    private static void analyzeBitmap(Bitmap bmp, AnalyzeCallback analyzeCallback) {
        MultiFormatReader multiFormatReader = new MultiFormatReader();

        // 解码的参数
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
        // 可以解析的编码类型
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        // The vector was created just above and is always empty, so the three format groups are
        // always added.
        if (decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();

            // 这里设置可扫描的类型
            decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
            decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
            decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        // 设置解析的字符编码格式为UTF8
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        //设置解析配置参数
        multiFormatReader.setHints(hints);
        //开始对图像资源解码
        Result rawResult = null;
        try {
            // Any exception, including NotFoundException when no barcode is present, leaves
            // rawResult null, and that path reports onAnalyzeFailed.
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bmp))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rawResult != null) {
            if (analyzeCallback != null) {
                // The callback receives the bitmap that was actually decoded, together with the
                // decoded text.
                analyzeCallback.onAnalyzeSuccess(bmp, rawResult.getText());
            }
        } else {
            if (analyzeCallback != null) {
                analyzeCallback.onAnalyzeFailed();
            }
        }
    }


    /**
     * 返回缩放之后的Logo
     */
    private static Bitmap getScaleLogo(Bitmap logoBm, int w, int h) {
        if (logoBm == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The logo is fitted inside a fifth of each side, with its aspect ratio kept. Example: a
        // 500x500 code and a 200x100 logo give sx = 0.5 and sy = 1.0, so the scale is 0.5 and the
        // logo becomes 100x50. A small logo is enlarged the same way: a 50x50 logo is scaled by 2.
        float sx = ((float) 1 * w / 5) / logoBm.getWidth();
        float sy = ((float) 1 * h / 5) / logoBm.getHeight();
        float scale = Math.min(sx, sy);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(logoBm, 0, 0, logoBm.getWidth(), logoBm.getHeight(), matrix, true);
    }


    public interface AnalyzeCallback {

        /**
         * 解析二维码成功
         *
         * @param bitmap 二维码对应图片
         * @param result 二维码信息
         */
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        /**
         * 解析二维码失败
         */
        void onAnalyzeFailed();
    }

    /**
     * 根据网络URL地址 获取图片
     *
     * @param src URL地址
     */
    private static Bitmap getImage(String src) throws Exception {
        //得到url地址图片的流
        URL url = new URL(src);
        // This is blocking network I/O; the only caller here runs it on a worker thread. The
        // stream is closed before the connection is disconnected, and decodeStream returns null
        // when the bytes are not a decodable image.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            InputStream inputStream = connection.getInputStream();
            try {
                //得到图片
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 编码
     */
    public static String generateEncodeGroupQR(String groupId, String shareUserId) {
        try {
            return URLEncoder.encode("rce://group/join?code" + DELIMITER + groupId + DELIMITER + shareUserId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解码
     */
    public static String getDecodeGroupQR(String uri) {
        try {
            // Besides percent escapes, URLDecoder also turns "+" into a space.
            return URLDecoder.decode(uri, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 是否是群组二维码的邀请信息
     */
    public static boolean isQRGroupAction(String code) {
        if (code.contains("key=")) {
            return getDecodeGroupQR(code.split("key=")[1]).contains("rce://group");
        }
        return false;
    }

    /**
     * 根据二维码信息获取群组信息
     */
    public static String getGroupIdByEncodeString(String code) {
        if (code.contains("key=")) {
            return getDecodeGroupQR(code.split("key=")[1]).split("&")[1];
        }
        return null;
    }


    public static String getSharerIdByEncodeString(String code) {
        if (code.contains("key=")) {
            // Index 2 of the same split is the sharer id, "u2" in the example above.
            return getDecodeGroupQR(code.split("key=")[1]).split("&")[2];
        }
        return null;
    }

    /**
     * Maps each platform to the string it carries. Enum constants are single shared instances, so
     * setPlatformType changes the value that every user of that constant sees for the rest of the
     * process.
     */
    public enum PlatformType {
        Web("web"),
        Mac("OSX"),
        Windows("windows"),
        Other("other");

        private String platformType;

        PlatformType(String platformType) {
            this.platformType = platformType;
        }

        public String getPlatformType() {
            return platformType;
        }

        public void setPlatformType(String platformType) {
            this.platformType = platformType;
        }
    }


    public enum QRCodeType {
        GROUP, USER, LOGIN
    }

    /**
     * Both setters write the static flags declared below, so every Config instance changes the
     * same process-wide values. Each setter returns this so calls can be chained.
     */
    public static class Config {
        public Config setVoiceMode(boolean voiceMode) {
            QR_VOICE_MODE = voiceMode;
            return this;
        }

        public Config setVibrateMode(boolean vibrateMode) {
            QR_VIBRATE_MODE = vibrateMode;
            return this;
        }
    }

    /**
     * Both flags default to true and stay in effect until a Config setter changes them.
     */
    public static boolean QR_VOICE_MODE = true;
    public static boolean QR_VIBRATE_MODE = true;
}
