/*
 * Converts video-message thumbnails between inline Base64 JPEG data and files in a
 * "/video/thumbnail/" folder under the media save location. decodeMessage writes an incoming
 * thumbnail to disk once, points the thumb URI at that file and clears the Base64. encodeMessage
 * goes the other way: it fills Base64 from an already-saved thumbnail, from a copied file, or from
 * a frame taken from the local video, and points the thumb URI at the saved copy. File names come
 * from the message id, or from the UId when the id is 0. The remaining methods validate image
 * bytes, extract a scaled video frame, and write a bitmap to a path.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SightMessageHandler extends FavoritesMessageHandler<SightMessage> {
    private static final String TAG = "Sight-SightMessageHandler";
    private static final String VIDEO_THUMBNAIL_PATH = "/video/thumbnail/";
    // 0 - 100
    private static int THUMB_COMPRESSED_QUALITY = 30;

    public SightMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void decodeMessage(Message message, SightMessage content) {
        // The URI's string form is used directly as a filesystem path prefix for the thumbnail
        // folder.
        Uri sendUri = obtainMediaFileSavedUri();
        String imagePath = sendUri + VIDEO_THUMBNAIL_PATH;

        //incoming message whose id is 0
        String filename = message.getMessageId() + ".jpg";
        // Messages with id 0 are named by UId instead, so a UId of "abc" gives "abc.jpg".
        if (message.getMessageId() == 0) {
            filename = message.getUId() + ".jpg";
        }

        final File imageFile = new File(imagePath + filename);
        // A thumbnail is written only when Base64 data exists and no file by this name is there
        // yet, so repeated decodes reuse the first file.
        if (!TextUtils.isEmpty(content.getBase64()) && !imageFile.exists()) {
            // save the image thumbnail if it is not already saved
            byte[] thumbByte = null;
            // If decoding throws, thumbByte stays null, isImageFile rejects it, and the method
            // returns early.
            try {
                thumbByte = Base64.decode(content.getBase64(), Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                SLog.e("Teams-Log", TAG, "afterDecodeMessage Not Base64 Content!");
                e.printStackTrace();
            }
            // Checks the image header so that non-image bytes are never written as a .jpg.
            if (!isImageFile(thumbByte)) {
                //received invalid thumbnail data
                SLog.e("Teams-Log", TAG, "afterDecodeMessage Not Image File!");
                // Returning here leaves the thumb URI and the Base64 field as they were.
                return;
            }

            FileUtils.byte2File(thumbByte, imagePath, filename);
        }

        // The URI is set even when no Base64 was present, so it may name a file that does not
        // exist.
        content.setThumbUri(Uri.parse("file://" + imagePath + filename));
        // Clearing Base64 leaves only the file reference in the content.
        content.setBase64(null);
    }

    @Override
    public void encodeMessage(Message message) {
        SightMessage attach = (SightMessage) message.getContent();
        Uri sendUri = obtainMediaFileSavedUri();

        Bitmap bitmap;
        String ext = ".jpg";
        // Only the message id is used here, with no UId fallback as in decodeMessage.
        String filename = message.getMessageId() + ext;
        BitmapFactory.Options options = new BitmapFactory.Options();

        //if the sight has already been saved
        options.inJustDecodeBounds = true;
        // Only a thumb URI with the "file" scheme can be reused; any other URI goes straight to
        // generating a thumbnail from the video.
        if (attach.getThumbUri() != null
                && attach.getThumbUri().getScheme() != null && attach.getThumbUri().getScheme().equals("file")) {
            File file = new File(sendUri + VIDEO_THUMBNAIL_PATH + filename);
            // A copy already saved under this message's name wins: the URI is pointed at it and
            // the method returns even if reading the bytes fails.
            if (file.exists()) {
                attach.setThumbUri(Uri.parse("file://" + sendUri + VIDEO_THUMBNAIL_PATH + filename));
                byte[] thumbData = FileUtils.file2byte(file);
                if (thumbData != null) {
                    attach.setBase64(Base64.encodeToString(thumbData, Base64.NO_WRAP));
                }
                return;
            } else {
                //save to local
                String path = attach.getThumbUri().toString().substring(5);
                file = new File(path);
                byte[] bytes = FileUtils.file2byte(file);
                if (bytes != null) {
                    //set the thumbs
                    attach.setBase64(Base64.encodeToString(bytes, Base64.NO_WRAP));

                    //copy the thumbnail
                    String newPath = sendUri + VIDEO_THUMBNAIL_PATH;
                    // Only a successful copy ends the method; otherwise it falls through and may
                    // regenerate a thumbnail, replacing the Base64 set above.
                    File newFile = FileUtils.copyFile(file, newPath, filename);
                    if (newFile != null) {
                        attach.setThumbUri(Uri.parse("file://" + newPath + filename));
                        return;
                    }
                }
            }
        }

        try {
            //create thumbnails when the thumbnail wasn't saved
            if (attach.getLocalPath() == null) {
                return;
            }
            String path = attach.getLocalPath().toString().substring(5);
            SLog.d("Teams-Log", TAG, "beforeEncodeMessage Thumbnail not save yet! " + path);

            // Returns null when no frame can be read, in which case neither Base64 nor the URI is
            // changed.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The same compressed bytes go to Base64 and to the file, so the two match.
                bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_COMPRESSED_QUALITY, baos);
                byte[] bytes = baos.toByteArray();

                attach.setBase64(Base64.encodeToString(bytes, Base64.NO_WRAP));
                baos.close();

                FileUtils.byte2File(bytes, sendUri + VIDEO_THUMBNAIL_PATH, filename);
                attach.setThumbUri(Uri.parse("file://" + sendUri + VIDEO_THUMBNAIL_PATH + filename));

                // The bitmap is not used after its bytes are taken, so its pixel memory is
                // released here.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (IllegalArgumentException e) {
            // On either exception the fields already set are kept and the error is only logged.
            e.printStackTrace();
            SLog.e("Teams-Log", TAG, "beforeEncodeMessage Not Base64 Content!");
        } catch (IOException e) {
            e.printStackTrace();
            SLog.e("Teams-Log", TAG, "beforeEncodeMessage IOException");
        }
    }

    /**
     * Bounds-only decoding reads just the header; outWidth stays -1 when BitmapFactory cannot
     * parse the bytes, and null or empty input returns false.
     */
    private static boolean isImageFile(byte[] bytes) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        if (bytes != null && bytes.length != 0) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            return opts.outWidth != -1;
        }
        // 空数据不算图片
        return false;
    }


    /**
     * Returns null for an empty path, a missing file, or an unreadable video; a negative time lets
     * the retriever pick any representative frame, which is then scaled to exactly width by
     * height, so the aspect ratio can change.
     */
    public Bitmap createVideoThumbnail(String filePath, int width, int height) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            try {
                // Release runs in finally so the retriever is freed on both the success and
                // failure paths.
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (bitmap == null) {
            return null;
        }
        String localThumbnailPath = filePath.replace("mp4", "jpg");

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    //save the video thumbnail to local
    public void saveBitmap(Bitmap bitmap, String path) {
        // Writes the bitmap as a JPEG at quality 100, overwriting the path; if the file cannot be
        // opened it returns without writing, and close is still attempted when flush fails.
        FileOutputStream b = null;
        File file = new File(path);
        try {
            b = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
        try {
            b.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            b.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
