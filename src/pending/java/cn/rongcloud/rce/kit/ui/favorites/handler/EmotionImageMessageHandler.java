/*
 * Converts image messages, here used for emotions, between an inline Base64 thumbnail and image
 * files kept under a media directory derived from the app key and user id. On decode, the Base64
 * thumbnail is written once to the thumbnail folder, and the message then points at file URIs and
 * drops the Base64. On encode, the thumbnail is reused from that folder, or produced from its
 * source by downscaling, re-encoding or copying depending on size and MIME type, and its bytes
 * become the Base64 payload. The large image is then copied or downscaled into the local folder.
 * File names come from the message id plus "_emotion.jpg"; decode falls back to the sent time when
 * the id is 0.
 */
package cn.rongcloud.rce.kit.ui.favorites.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.common.util.UriTofilePath;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.common.FileUtils;
import io.rong.common.RLog;
import io.rong.imlib.NativeClient;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.MessageHandler;
import io.rong.message.utils.BitmapUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class EmotionImageMessageHandler extends MessageHandler<ImageMessage> {
    /**
     * Subfolders appended to the media root: thumbnails here, large images in IMAGE_LOCAL_PATH.
     */
    private static final String IMAGE_THUMBNAIL_PATH = "/image/thumbnail/";
    private static final String IMAGE_LOCAL_PATH = "/image/local/";
    private static final String TAG = "ReferenceImageMessageHandler";
    /**
     * Thumbnails whose width or height exceeds this are rebuilt through getThumbBitmap and saved
     * as JPEG at THUMB_COMPRESSED_QUALITY.
     */
    private static int THUMB_COMPRESSED_SIZE = 640;
    private static int THUMB_COMPRESSED_QUALITY = 50;
    private static int THUMB_COMPRESSED_MIN_SIZE = 640;
    /**
     * Large images with both edges at most this size, or flagged full, are copied unchanged;
     * others are resized to it and saved at COMPRESSED_QUALITY.
     */
    private static int COMPRESSED_SIZE = 640;
    private static int COMPRESSED_QUALITY = 85;
    private static final int MAX_FILE_LENGTH = 200 * 1024;
    /**
     * Both values are read once when the handler is constructed, and obtainMediaFileSavedUri
     * builds the directory name from them.
     */
    private final String appKey = CacheTask.getInstance().getCacheAppkey();
    private final String curUserId = CacheTask.getInstance().getUserId();


    public EmotionImageMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void decodeMessage(Message message, ImageMessage imageMessage) {
        if (null == message || null == imageMessage) {
            return;
        }

        Uri uri = NativeClient.getInstance().obtainMediaFileSavedUri();
        // Example: message id 42 gives "42_emotion.jpg"; id 0 with sent time 123 gives "123.jpg".
        String fileName = message.getMessageId()+"_emotion.jpg";
        if(message.getMessageId()==0){
            fileName = message.getSentTime()+".jpg";
        }
        String thumbnailStr = uri.toString() + IMAGE_THUMBNAIL_PATH;
        String localPathStr = uri.toString() + IMAGE_LOCAL_PATH;
        // Cleared first so the local URI is set only when the large-image file already exists.
        imageMessage.setLocalUri(null);
        File file = new File(localPathStr + fileName);
        if (file.exists()) {
            imageMessage.setLocalUri(Uri.parse("file://" + localPathStr + fileName));
        }
        File fileThumb = new File(thumbnailStr + fileName);
        byte[] datas = null;
        // Decoding happens only when Base64 is present and the thumbnail file is not yet written;
        // otherwise the existing file is reused.
        if (!TextUtils.isEmpty(imageMessage.getBase64()) && !fileThumb.exists()) {
            try {
                datas = Base64.decode(imageMessage.getBase64(), Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                RLog.e(TAG, "afterDecodeMessage Not Base64 Content!");
                e.printStackTrace();
            }

            // If the Base64 could not be decoded, datas stays null, isImageFile rejects it and the
            // method returns, leaving the thumbnail URI unset and the Base64 in place.
            if (!isImageFile(datas)) {
                RLog.e(TAG, "afterDecodeMessage Not Image File!");
                return;
            }
            FileUtils.byte2File(datas, thumbnailStr, fileName);
        }
        // Reached both after writing the thumbnail and when it already existed; Base64 is cleared
        // so the message carries only the file reference.
        imageMessage.setThumUri(Uri.parse("file://" + thumbnailStr + fileName));
        imageMessage.setBase64(null);
    }

    @Override
    public void encodeMessage(Message message) {
        // Content that is not an ImageMessage is left untouched.
        if (!(message.getContent() instanceof ImageMessage)) return;
        ImageMessage imageMessage = (ImageMessage) message.getContent();
        Uri uri = obtainMediaFileSavedUri();
        // Unlike decodeMessage, this name always uses the message id, with no sent-time fallback.
        String fileName = message.getMessageId()+"_emotion.jpg";
        // 先看文件头
        BitmapFactory.Options optsTemp = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
        // pixels; optsTemp is reused for the large image, which overwrites these fields.
        optsTemp.inJustDecodeBounds = true;
        // Only thumbnails with a file scheme are processed; any other thumbnail URI is left as it
        // is.
        if (imageMessage.getThumUri() != null && imageMessage.getThumUri().getScheme() != null && imageMessage.getThumUri().getScheme().equals("file")) {
            File f = new File(uri.toString() + IMAGE_THUMBNAIL_PATH
                    + fileName);
            // A thumbnail already cached under this name is reused, and its bytes become the
            // Base64 payload.
            if (f.exists()) {
                imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                byte[] datas = FileUtils.file2byte(f);
                if (datas != null) {
                    imageMessage.setBase64(Base64.encodeToString(datas, Base64.NO_WRAP));
                }
            } else {
                try {
                    String pathThumb = UriTofilePath.getFilePathByUri(getContext(),imageMessage.getThumUri());
                    RLog.d(TAG, "beforeEncodeMessage Thumbnail not save yet! " + pathThumb);
                    BitmapFactory.decodeFile(pathThumb, optsTemp);
                    String type = optsTemp.outMimeType;
                    RLog.d(TAG, "Image format:" + type);
                    // Example: a 1000x500 thumbnail exceeds 640 and is rebuilt via getThumbBitmap
                    // with limits 640/640, then compressed as JPEG at quality 50.
                    if (optsTemp.outWidth > THUMB_COMPRESSED_SIZE || optsTemp.outHeight > THUMB_COMPRESSED_SIZE) {
                        Bitmap bitmap = BitmapUtil.getThumbBitmap(getContext(),imageMessage.getThumUri(), THUMB_COMPRESSED_SIZE,
                                THUMB_COMPRESSED_MIN_SIZE);
                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, baos);
                            byte[] datas = baos.toByteArray();
                            imageMessage.setBase64(Base64.encodeToString(datas, Base64.NO_WRAP));
                            baos.close();
                            FileUtils.byte2File(datas, uri.toString() + IMAGE_THUMBNAIL_PATH, fileName);
                            imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    } else {
                        // The case body runs only when the hash matches and the type equals
                        // "image/jpeg"; any other type, or a matching hash with a different
                        // string, falls through to default.
                        switch (type.hashCode()) {
                            case -1487394660:
                                if (type.equals("image/jpeg")) {
                                    BitmapFactory.Options optsDecode = new BitmapFactory.Options();
                                    optsDecode.inJustDecodeBounds = false;
                                    Bitmap bitmap = BitmapFactory.decodeFile(pathThumb, optsDecode);
                                    if (bitmap == null) break;
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // A JPEG within the bounds is decoded and re-encoded at
                                    // quality 100, and those bytes become both the Base64 payload
                                    // and the cached thumbnail.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] imageBytes = baos.toByteArray();
                                    baos.close();
                                    if (imageBytes != null) {
                                        imageMessage.setBase64(Base64.encodeToString(imageBytes, Base64.NO_WRAP));
                                        FileUtils.byte2File(imageBytes, uri.toString() + IMAGE_THUMBNAIL_PATH, fileName);
                                        imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                                    }
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                    break;
                                }
                            // Reached for a non-JPEG thumbnail within the 640 bounds.
                            default:
                                File originalFile = new File(pathThumb);

                                // Files over 200 KB are rebuilt with their longest edge as the
                                // size and saved as JPEG at quality 50. Example: a 600x400 image
                                // of 300 KB gives oriSize 600.
                                if (FileUtils.getFileSize(originalFile) > 200 * 1024) {
                                    int oriSize;
                                    if (optsTemp.outWidth > optsTemp.outHeight)
                                        oriSize = optsTemp.outWidth;
                                    else
                                        oriSize = optsTemp.outHeight;
                                    Bitmap bitmap = BitmapUtil.getThumbBitmap(getContext(),imageMessage.getThumUri(), oriSize,
                                            THUMB_COMPRESSED_MIN_SIZE);

                                    if (bitmap != null) {
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, baos);
                                        byte[] datas = baos.toByteArray();
                                        imageMessage.setBase64(Base64.encodeToString(datas, Base64.NO_WRAP));
                                        baos.close();
                                        FileUtils.byte2File(datas, uri.toString() + IMAGE_THUMBNAIL_PATH, fileName);
                                        imageMessage.setThumUri(Uri.parse("file://" + uri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    }
                                } else {
                                    // Smaller files are sent as their raw bytes and copied
                                    // unchanged; the thumbnail URI changes only if the copy
                                    // returned a file.
                                    byte[] data = FileUtils.file2byte(originalFile);
                                    if (data != null) {
                                        imageMessage.setBase64(Base64.encodeToString(data, Base64.NO_WRAP));
                                        String thumPath = uri.toString() + IMAGE_THUMBNAIL_PATH;
                                        File fileThum = FileUtils.copyFile(originalFile, thumPath, fileName);
                                        if (fileThum != null) {
                                            imageMessage.setThumUri(Uri.parse("file://" + thumPath + fileName));
                                        }
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 以上为缩略图处理
        // 大图处理
        if (imageMessage.getLocalUri() != null && imageMessage.getLocalUri().getScheme() != null && imageMessage.getLocalUri().getScheme().equals("file")) {
            File f = new File(uri.toString() + IMAGE_LOCAL_PATH + fileName);
            // An already cached large image is reused without recompressing.
            if (f.exists()) {
                imageMessage.setLocalUri(Uri.parse("file://" + uri.toString() + IMAGE_LOCAL_PATH + fileName));
            } else {
                try {
                    String path = UriTofilePath.getFilePathByUri(getContext(),imageMessage.getLocalUri());
                    BitmapFactory.decodeFile(path, optsTemp);
                    // Example: a 2000x1500 image not flagged full is resized to 640 bounds and
                    // saved as JPEG at quality 85; a 600x400 image is copied as is.
                    if (optsTemp.outWidth <= COMPRESSED_SIZE && optsTemp.outHeight <= COMPRESSED_SIZE || imageMessage.isFull()) {
                        File originalFile = new File(path);
                        File fileLocal = FileUtils.copyFile(originalFile, uri.toString() + IMAGE_LOCAL_PATH, fileName);
                        if (fileLocal != null) {
                            imageMessage.setLocalUri(Uri.parse("file://" + uri.toString() + IMAGE_LOCAL_PATH + fileName));
                        }
                    } else {
                        Bitmap bitmap = BitmapUtil.getResizedBitmap(getContext(),imageMessage.getLocalUri(), COMPRESSED_SIZE, COMPRESSED_SIZE);
                        if (bitmap != null) {
                            String localPath = uri.toString() + IMAGE_LOCAL_PATH;
                            String filePath = localPath;
                            File dir = new File(filePath);

                            // The folder is created first so the FileOutputStream below can open
                            // the file.
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            File file = new File(localPath + fileName);//将要保存图片的路径
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_QUALITY, bos);
                            bos.close();
                            imageMessage.setLocalUri(Uri.parse("file://" + localPath + fileName));
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    RLog.e(TAG, "beforeEncodeMessage IOException");
                }
            }
        }
    }


    /**
     * The same app key and user id always map to the same directory under the app's files dir.
     */
    public Uri obtainMediaFileSavedUri() {
        String cacheDirName = shortMD5(appKey, curUserId);
        return Uri.parse(getContext().getFilesDir().getAbsolutePath() + File.separator + cacheDirName);
    }

    /**
     * Concatenates the parameters, hashes them with MD5 and Base64-encodes the digest. The
     * replacements remove "=" and newlines and swap "+" and "/" for "-" and "_", so the result has
     * no path separators. Returns an empty string on failure.
     */
    private String shortMD5(String... parameters) {
        try {
            String allParameters = "";
            for (String parameter : parameters) {
                allParameters += parameter;
            }
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(allParameters.getBytes());
            byte[] md5 = m.digest();
            byte[] newbyte = Base64.encode(md5, Base64.NO_WRAP);
            String result = new String(newbyte);
            result = result.replace("=", "");
            result = result.replace("+", "-");
            result = result.replace("/", "_");
            result = result.replace("\n", "");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * After a bounds-only decode, outWidth stays -1 when the bytes are not a decodable image; null
     * or empty input returns false at once.
     */
    private static boolean isImageFile(byte[] data) {
        boolean result = false;
        if (data == null || data.length == 0)
            return result;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        if (opt.outWidth != -1) {
            result = true;
        }
        return result;
    }


}
