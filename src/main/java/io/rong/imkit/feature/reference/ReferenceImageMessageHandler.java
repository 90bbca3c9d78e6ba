package io.rong.imkit.feature.reference;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import io.rong.common.RLog;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.MessageHandler;
import io.rong.message.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares the quoted picture of a reference message: before sending, its thumbnail is put into
 * the message (Base64) when it has none; after receiving, that thumbnail is written to a file so
 * the row can show it.
 */
public class ReferenceImageMessageHandler extends MessageHandler<ReferenceMessage> {

    private static final String TAG = "ReferenceImageHandler";
    private static final int THUMB_MAX_SIZE = 240;
    private static final int THUMB_MIN_SIZE = 100;
    private static final int THUMB_QUALITY = 30;

    public ReferenceImageMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void decodeMessage(Message message, ReferenceMessage content) {
        if (content == null || !(content.getReferenceContent() instanceof ImageMessage)) {
            return;
        }
        ImageMessage image = (ImageMessage) content.getReferenceContent();
        if (image.getThumUri() != null || TextUtils.isEmpty(image.getBase64())) {
            return;
        }
        String name = message.getUId() != null ? message.getUId() : String.valueOf(message.getMessageId());
        File dir = new File(getContext().getCacheDir(), "reference");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(image.getBase64(), Base64.DEFAULT));
            image.setThumUri(Uri.fromFile(file));
        } catch (IOException | IllegalArgumentException e) {
            RLog.e(TAG, "can't write the quoted thumbnail", e);
        }
    }

    @Override
    public void encodeMessage(Message message) {
        if (!(message.getContent() instanceof ReferenceMessage)) {
            return;
        }
        ReferenceMessage content = (ReferenceMessage) message.getContent();
        if (!(content.getReferenceContent() instanceof ImageMessage)) {
            return;
        }
        ImageMessage image = (ImageMessage) content.getReferenceContent();
        if (!TextUtils.isEmpty(image.getBase64())) {
            return;
        }
        Uri source = image.getThumUri() != null ? image.getThumUri() : image.getLocalUri();
        if (source == null) {
            return;
        }
        Bitmap thumb = BitmapUtil.getThumbBitmap(getContext(), source, THUMB_MAX_SIZE, THUMB_MIN_SIZE);
        if (thumb == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, out);
        image.setBase64(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }
}
