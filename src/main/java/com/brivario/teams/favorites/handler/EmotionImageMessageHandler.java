/*
 * Prepares image (emotion) messages for favorites storage and restores them later. encodeMessage
 * copies or recompresses the thumbnail and the full image into a per-user private directory from
 * obtainMediaFileSavedUri. It stores each under "<messageId>_emotion.jpg" in a thumbnail or local
 * subfolder, puts the thumbnail bytes in Base64 and points both URIs at the saved files.
 * decodeMessage reverses this: it finds the same files, writes the Base64 thumbnail to disk if the
 * file is missing, points the URIs at the files and clears Base64. Both methods depend on the same
 * folder layout and naming scheme, except that decode names by sent time when the message id is 0.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.common.util.UriUtils;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imlib.NativeClient;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.utils.BitmapUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class EmotionImageMessageHandler extends FavoritesMessageHandler<ImageMessage> {

    private static final String TAG = "EmotionImageMessageHandler";

    /**
     * Read once when the handler is built; obtainMediaFileSavedUri hashes them together to name
     * the per-user directory.
     */
    private final String appKey = CacheTask.getInstance().getCacheAppkey();
    private final String curUserId = CacheTask.getInstance().getUserId();

    /**
     * Pixel and quality limits: a thumbnail wider or taller than 640 px is shrunk and saved as
     * JPEG at quality 50. A full image over 640 px that is not marked full is saved at quality 85.
     */
    private static int THUMB_COMPRESSED_SIZE = 640;
    private static int THUMB_COMPRESSED_MIN_SIZE = 640;
    private static int THUMB_COMPRESSED_QUALITY = 50;
    private static int COMPRESSED_SIZE = 640;
    private static int COMPRESSED_QUALITY = 85;
    /**
     * 200 * 1024 = 204800 bytes. A non-JPEG thumbnail within 640 px and at or under this length is
     * copied byte for byte; a larger one is recompressed.
     */
    private static final int MAX_FILE_LENGTH = 200 * 1024;
    /**
     * Subfolders under the per-user directory; decodeMessage looks in the same two places.
     */
    private static final String IMAGE_THUMBNAIL_PATH = "/image/thumbnail/";
    private static final String IMAGE_LOCAL_PATH = "/image/local/";

    public EmotionImageMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void encodeMessage(Message message) {
        if (message.getContent() instanceof ImageMessage) {
            ImageMessage content = (ImageMessage) message.getContent();
            Uri fileSavedUri = obtainMediaFileSavedUri();
            // For message id 42 this gives "42_emotion.jpg", used for both the thumbnail copy and
            // the local copy.
            String fileName = message.getMessageId() + "_emotion.jpg";
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth, outHeight and outMimeType without loading
            // pixels. The same options object is reused for the local image further down.
            options.inJustDecodeBounds = true;
            // Only file-scheme thumbnails are processed; any other scheme leaves the thumbnail URI
            // and Base64 as they are.
            if (content.getThumUri() != null && content.getThumUri().getScheme() != null && content.getThumUri().getScheme().equals("file")) {
                File imageDir = new File(fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH + fileName);
                // A thumbnail saved earlier is reused: its bytes fill Base64 and nothing is
                // re-encoded.
                if (imageDir.exists()) {
                    content.setThumUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                    byte[] base64 = FileUtils.file2byte(imageDir);
                    if (base64 != null) {
                        content.setBase64(Base64.encodeToString(base64, Base64.NO_WRAP));
                    }
                } else {
                    // Three cases follow from the bounds: larger than 640 px is scaled, non-JPEG
                    // within the limit is copied or recompressed by length, and JPEG within the
                    // limit is re-encoded. Any exception is printed and the thumbnail keeps
                    // whatever was set before it.
                    try {
                        File file = UriUtils.uriToFile(getContext(), content.getThumUri());
                        String path = file.getAbsolutePath();
                        SLog.d("Teams-Log", TAG, "beforeEncodeMessage Thumbnail not save yet! " + path);
                        BitmapFactory.decodeFile(path, options);
                        String format = options.outMimeType;
                        SLog.d("Teams-Log", TAG, "Image format:" + format);
                        // An 800x600 image goes here because 800 > 640; a 640x640 image does not.
                        if (options.outWidth > THUMB_COMPRESSED_SIZE || options.outHeight > THUMB_COMPRESSED_SIZE) {
                            Bitmap thumb = BitmapUtil.getThumbBitmap(getContext(), content.getThumUri(), THUMB_COMPRESSED_SIZE, THUMB_COMPRESSED_MIN_SIZE);
                            if (thumb != null) {
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, os);
                                byte[] buffer = os.toByteArray();
                                content.setBase64(Base64.encodeToString(buffer, Base64.NO_WRAP));
                                os.close();
                                FileUtils.byte2File(buffer, fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH, fileName);
                                content.setThumUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                                if (!thumb.isRecycled()) {
                                    thumb.recycle();
                                }
                            }
                        } else if (!format.equals("image/jpeg")) {
                            File src = new File(path);
                            long len = FileUtils.getFileSize(src);
                            if (len > MAX_FILE_LENGTH) {
                                // Passes the longer side, for example 600 for 600x400, instead of
                                // 640 as in the oversize branch.
                                int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
                                Bitmap thumb = BitmapUtil.getThumbBitmap(getContext(), content.getThumUri(), size, THUMB_COMPRESSED_MIN_SIZE);
                                if (thumb != null) {
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, os);
                                    byte[] buffer = os.toByteArray();
                                    content.setBase64(Base64.encodeToString(buffer, Base64.NO_WRAP));
                                    os.close();
                                    FileUtils.byte2File(buffer, fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH, fileName);
                                    content.setThumUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                                    if (!thumb.isRecycled()) {
                                        thumb.recycle();
                                    }
                                }
                            } else {
                                // The raw bytes go into Base64 and the file is copied unchanged,
                                // so the saved ".jpg" file keeps its original format.
                                byte[] base64 = FileUtils.file2byte(src);
                                if (base64 != null) {
                                    content.setBase64(Base64.encodeToString(base64, Base64.NO_WRAP));
                                    String path1 = fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH;
                                    File dstPath = FileUtils.copyFile(src, path1, fileName);
                                    // The URI moves only when the copy succeeds; Base64 is already
                                    // set either way.
                                    if (dstPath != null) {
                                        content.setThumUri(Uri.parse("file://" + path1 + fileName));
                                    }
                                }
                            }
                        } else {
                            // A JPEG within 640 px is fully decoded and re-encoded at quality 100,
                            // with no scaling.
                            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                            decodeOptions.inJustDecodeBounds = false;
                            Bitmap imageBitmap = BitmapFactory.decodeFile(path, decodeOptions);
                            if (imageBitmap != null) {
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                byte[] buffer = os.toByteArray();
                                os.close();
                                if (buffer != null) {
                                    content.setBase64(Base64.encodeToString(buffer, Base64.NO_WRAP));
                                    FileUtils.byte2File(buffer, fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH, fileName);
                                    content.setThumUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH + fileName));
                                }
                                if (!imageBitmap.isRecycled()) {
                                    imageBitmap.recycle();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The full image is handled on its own, whatever happened to the thumbnail above.
            if (content.getLocalUri() != null && content.getLocalUri().getScheme() != null && content.getLocalUri().getScheme().equals("file")) {
                File imageDir = new File(fileSavedUri.toString() + IMAGE_LOCAL_PATH + fileName);
                // A local copy saved earlier is reused without decoding the source.
                if (imageDir.exists()) {
                    content.setLocalUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_LOCAL_PATH + fileName));
                } else {
                    try {
                        File file = UriUtils.uriToFile(getContext(), content.getLocalUri());
                        // Overwrites the bounds left in options by the thumbnail decode, so the
                        // check below sees the local image's size.
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        // Shrinks to fit 640x640 only when a side exceeds 640 and content.isFull()
                        // is false. Otherwise the file is copied as it is.
                        if ((options.outWidth > COMPRESSED_SIZE || options.outHeight > COMPRESSED_SIZE) && !content.isFull()) {
                            Bitmap bitmap = BitmapUtil.getResizedBitmap(getContext(), content.getLocalUri(), COMPRESSED_SIZE, COMPRESSED_SIZE);
                            if (bitmap != null) {
                                String path = fileSavedUri.toString() + IMAGE_LOCAL_PATH;
                                File newFile = new File(path);
                                // The folder must exist before FileOutputStream can create the
                                // file in it.
                                if (!newFile.exists()) {
                                    newFile.mkdirs();
                                }
                                File largeDstFile = new File(path + fileName);
                                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(largeDstFile));
                                bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_QUALITY, outputStream);
                                outputStream.close();
                                content.setLocalUri(Uri.parse("file://" + path + fileName));
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                            
                        } else if (null != FileUtils.copyFile(file, fileSavedUri.toString() + IMAGE_LOCAL_PATH, fileName)){
                            content.setLocalUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_LOCAL_PATH + fileName));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        SLog.e("Teams-Log", TAG, "beforeEncodeMessage IOException");
                    }
                }
            }
        }
    }

    @Override
    public void decodeMessage(Message message, ImageMessage messageContent) {
        if (message == null || messageContent == null) {
            return;
        }
        Uri fileSavedUri = obtainMediaFileSavedUri();
        String fileName = message.getMessageId() + "_emotion.jpg";
        // A message without an id (0) is looked up as "<sentTime>.jpg", for example "12345.jpg",
        // instead of the encode-side name.
        if (message.getMessageId() == 0) {
            fileName = message.getSentTime() + ".jpg";
        }
        String path = fileSavedUri.toString() + IMAGE_THUMBNAIL_PATH;
        String localPath = fileSavedUri.toString() + IMAGE_LOCAL_PATH;
        // Cleared first, so the local URI is non-null only when the saved local file exists now.
        messageContent.setLocalUri(null);
        if (new File(localPath + fileName).exists()) messageContent.setLocalUri(Uri.parse("file://" + localPath + fileName));
        File thumbFile = new File(path + fileName);
        // The thumbnail is written only when Base64 text exists and no saved file is already
        // there.
        if (messageContent.getBase64() != null && !TextUtils.isEmpty(messageContent.getBase64()) && !thumbFile.exists()) {
            byte[] input = null;
            try {
                input = Base64.decode(messageContent.getBase64(), Base64.NO_WRAP);
            } catch ( IllegalArgumentException e) {
                SLog.e("Teams-Log", TAG, "afterDecodeMessage Not Base64 Content!");
                e.printStackTrace();
            }
            if (isImageFile(input)){
                FileUtils.byte2File(input, path, fileName);
            }else{
                SLog.e("Teams-Log", TAG, "afterDecodeMessage Not Image File!");
                // Returns before the thumbnail URI is set and before Base64 is cleared, so the
                // content keeps its Base64.
                return;
            }
        }
        // Set even when the file existed already; Base64 is then cleared so the content refers
        // only to the file.
        messageContent.setThumUri(Uri.parse("file://" + path + fileName));
        messageContent.setBase64(null);
    }

    /**
     * Same computation as the base class, but from this class's own appKey and curUserId fields.
     */
    @Override
    public Uri obtainMediaFileSavedUri() {
        String name = shortMD5(appKey, curUserId);
        return Uri.parse(getContext().getFilesDir().getAbsolutePath() + File.separator + name);
    }

    /**
     * Bounds-only decoding leaves outWidth at -1 when the bytes are not an image the platform can
     * decode.
     */
    private static boolean isImageFile(final byte[] input) {
        if (input == null || input.length == 0) return false;
        boolean isImage = false;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(input, 0, input.length, opt);
        if (opt.outWidth != -1) {
            isImage = true;
        }
        return isImage;
    }

    /**
     * Joins the strings, takes the 16-byte MD5 and Base64-encodes it to 24 chars ending in "==".
     * Removing padding leaves 22 chars, with "+" and "/" mapped to "-" and "_" so the result works
     * as a file name. Returns "" on any exception.
     */
    private String shortMD5(final String...strings) {
        try {
            StringBuilder tmp = new StringBuilder();
            for (String str : strings) {
                tmp.append(str);
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(tmp.toString().getBytes());
            byte[] md5Bytes = messageDigest.digest();
            String hex = new String(Base64.encode(md5Bytes, Base64.NO_WRAP));
            hex = hex.replace("=", "").replace("+", "-").replace("/", "_").replace("\n", "");
            return hex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
