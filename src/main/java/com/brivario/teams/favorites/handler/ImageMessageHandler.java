/*
 * Converts image message content for the favorites store and back. Both copies are named after the
 * message plus .jpg and kept in two subfolders of the directory from obtainMediaFileSavedUri.
 * encodeMessage first settles the thumbnail: it reuses an existing thumbnail file, or else scales
 * one from the thumbnail or local URI, compresses it and saves it; either way the thumbnail bytes
 * go into the content's Base64 field. It then points the local URI at a kept copy of the picture,
 * copying the picture in when no copy exists. decodeMessage reverses this: it rebuilds the
 * thumbnail file from the Base64 only when the file is missing, then clears the Base64 once the
 * file exists.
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
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Picture messages in favorites. encodeMessage puts a small JPEG thumbnail into the content as
 * Base64 (so the stored favorite shows without a download) and keeps copies of the thumbnail and
 * the picture under this handler's media folder; decodeMessage writes the Base64 thumbnail back to
 * a file there and points the content at it, and at the kept picture when there is one.
 */
public class ImageMessageHandler extends FavoritesMessageHandler<ImageMessage> {

    private static final String TAG = "ImageMessageHandler";
    private static final String IMAGE_THUMBNAIL_PATH = "/image/thumbnail/";
    private static final String IMAGE_LOCAL_PATH = "/image/local/";
    /** Longest side of the inline thumbnail, in pixels, and its JPEG quality (0-100). */
    private static final int THUMB_COMPRESSED_SIZE = 240;
    private static final int THUMB_COMPRESSED_MIN_SIZE = 100;
    private static final int THUMB_COMPRESSED_QUALITY = 30;

    public ImageMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void encodeMessage(Message message) {
        if (!(message.getContent() instanceof ImageMessage)) {
            return;
        }
        ImageMessage content = (ImageMessage) message.getContent();
        String mediaDir = obtainMediaFileSavedUri().toString();
        // The thumbnail and the picture share this name; only their folders tell them apart.
        String fileName = message.getMessageId() + ".jpg";

        File thumbFile = new File(mediaDir + IMAGE_THUMBNAIL_PATH + fileName);
        // A thumbnail saved by an earlier encode is reused, so each message is scaled and
        // compressed only once.
        if (thumbFile.exists()) {
            byte[] bytes = FileUtils.file2byte(thumbFile);
            if (bytes != null) {
                content.setBase64(Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
            content.setThumUri(Uri.parse("file://" + thumbFile.getAbsolutePath()));
        } else {
            // Prefers the existing thumbnail URI as the source and falls back to the full picture.
            // URIs that are neither file nor content URIs are skipped, so a message with neither
            // gets no Base64.
            Uri source = isFileOrContent(content.getThumUri()) ? content.getThumUri() : content.getLocalUri();
            if (isFileOrContent(source)) {
                Bitmap thumb = BitmapUtil.getThumbBitmap(getContext(), source, THUMB_COMPRESSED_SIZE, THUMB_COMPRESSED_MIN_SIZE);
                if (thumb != null) {
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, os);
                        byte[] buffer = os.toByteArray();
                        content.setBase64(Base64.encodeToString(buffer, Base64.NO_WRAP));
                        // The Base64 is set even if saving the file fails; in that case the
                        // thumbnail URI keeps its old value.
                        if (FileUtils.byte2File(buffer, mediaDir + IMAGE_THUMBNAIL_PATH, fileName) != null) {
                            content.setThumUri(Uri.parse("file://" + mediaDir + IMAGE_THUMBNAIL_PATH + fileName));
                        }
                    } catch (IOException e) {
                        SLog.e("Teams-Log", TAG, "encodeMessage thumbnail IOException");
                    } finally {
                        // The bitmap is recycled on every path once its bytes have been taken.
                        if (!thumb.isRecycled()) {
                            thumb.recycle();
                        }
                    }
                }
            }
        }

        // Only a picture held on the device is kept; a picture with any other URI is left as it
        // is.
        if (isFileOrContent(content.getLocalUri())) {
            File localFile = new File(mediaDir + IMAGE_LOCAL_PATH + fileName);
            // An earlier copy is reused rather than copied again.
            if (localFile.exists()) {
                content.setLocalUri(Uri.parse("file://" + localFile.getAbsolutePath()));
            } else {
                File source = UriUtils.uriToFile(getContext(), content.getLocalUri());
                // If the source cannot be resolved to a file or cannot be copied, the local URI
                // keeps its original value.
                if (source != null && FileUtils.copyFile(source, mediaDir + IMAGE_LOCAL_PATH, fileName) != null) {
                    content.setLocalUri(Uri.parse("file://" + mediaDir + IMAGE_LOCAL_PATH + fileName));
                }
            }
        }
    }

    @Override
    public void decodeMessage(Message message, ImageMessage content) {
        if (message == null || content == null) {
            return;
        }
        String mediaDir = obtainMediaFileSavedUri().toString();
        // A favorite read back from the server has no local message id: its UId names the files.
        String fileName = (message.getMessageId() == 0 ? message.getUId() : String.valueOf(message.getMessageId())) + ".jpg";

        File localFile = new File(mediaDir + IMAGE_LOCAL_PATH + fileName);
        // Points the content at the kept picture whenever one exists, whatever local URI was
        // stored.
        if (localFile.exists()) {
            content.setLocalUri(Uri.parse("file://" + localFile.getAbsolutePath()));
        }

        File thumbFile = new File(mediaDir + IMAGE_THUMBNAIL_PATH + fileName);
        // An existing thumbnail file takes precedence over the Base64 text, so the text is decoded
        // into a file only once.
        if (!TextUtils.isEmpty(content.getBase64()) && !thumbFile.exists()) {
            byte[] thumb = null;
            try {
                thumb = Base64.decode(content.getBase64(), Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                SLog.e("Teams-Log", TAG, "decodeMessage Not Base64 Content!");
            }
            // Invalid Base64 leaves thumb null and isImage rejects null, so nothing is written and
            // the content keeps its Base64 and thumbnail URI.
            if (!isImage(thumb)) {
                SLog.e("Teams-Log", TAG, "decodeMessage Not Image File!");
                return;
            }
            FileUtils.byte2File(thumb, mediaDir + IMAGE_THUMBNAIL_PATH, fileName);
        }
        // Once the file exists, the Base64 is dropped, so the content points to the file instead
        // of carrying the text.
        if (thumbFile.exists()) {
            content.setThumUri(Uri.parse("file://" + thumbFile.getAbsolutePath()));
            content.setBase64(null);
        }
    }

    private static boolean isFileOrContent(Uri uri) {
        return uri != null && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()));
    }

    private static boolean isImage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Decodes only the image header; outWidth stays -1 when BitmapFactory cannot read the
        // bytes as an image.
        return options.outWidth != -1;
    }
}
