/*
 * Copies a GIF, sent directly or quoted inside a ReferenceMessage, into the NativeClient media
 * directory as "<messageId>.gif" and points its local URI there. When the file then decodes to a
 * bitmap, the GIF's name is set from the file's info. decodeMessage does nothing.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileInfo;
import io.rong.common.FileUtils;
import io.rong.imlib.NativeClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;
import io.rong.message.ReferenceMessage;
import io.rong.message.utils.BitmapUtil;

import java.io.File;

public class GIFMessageHandler extends FavoritesMessageHandler<GIFMessage> {
    private static final String TAG = "GIFMessageHandler";
    private static final String IMAGE_LOCAL_PATH = "/image/local/";

    public GIFMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void encodeMessage(Message message) {
        GIFMessage gifMessage = null;
        // For a reference message only the quoted content matters; quoted content that is not a
        // GIF ends the call.
        if (message.getContent() instanceof ReferenceMessage) {
            MessageContent content = ((ReferenceMessage) message.getContent()).getReferenceContent();
            if(!(content instanceof GIFMessage)){
                return;
            }
            gifMessage = (GIFMessage)content;
        } else if(message.getContent() instanceof GIFMessage){
            gifMessage = (GIFMessage) message.getContent();
        } else {
            return;
        }

        // The directory comes from NativeClient, not from this class's obtainMediaFileSavedUri.
        Uri fileSavedUri = NativeClient.getInstance().obtainMediaFileSavedUri();
        String fileName = message.getMessageId()+".gif";
         if (gifMessage != null
                && FileUtils.isValidateLocalUri(gifMessage.getLocalUri())){
            String localPath = fileSavedUri.toString() + IMAGE_LOCAL_PATH + fileName;
            if (new File(localPath).exists()) {
                gifMessage.setLocalUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_LOCAL_PATH + fileName));
            } else {
                // If the copy fails, the original local URI stays and is what the bitmap and
                // file-info steps below read.
                if (FileUtils.copyFileToInternal(getContext(), gifMessage.getLocalUri(), fileSavedUri.toString() + IMAGE_LOCAL_PATH , fileName)){
                    gifMessage.setLocalUri(Uri.parse("file://" + fileSavedUri.toString() + IMAGE_LOCAL_PATH + fileName));
                }
            }

            Bitmap bitmap = BitmapUtil.getFactoryBitmap(getContext(), gifMessage.getLocalUri());
             // The name is set only when the GIF at the local URI decodes to a bitmap; otherwise
             // nothing more changes.
             if(bitmap != null){
                bitmap.getWidth();
                bitmap.getHeight();
                FileInfo info = FileUtils.getFileInfoByUri(getContext(),gifMessage.getLocalUri());
                if (info != null){
                    gifMessage.setName(info.getName());
                }else {
                    SLog.e("Teams-Log", TAG, "Document is null");
                }
             }
        }
    }

    @Override
    public void decodeMessage(Message message, GIFMessage gifMessage) {}


}
