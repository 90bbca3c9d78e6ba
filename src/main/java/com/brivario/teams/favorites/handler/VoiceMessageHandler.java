/*
 * Moves voice-message audio between inline Base64 and ".amr" files in a "/voice/" folder under the
 * media save location. decodeMessage writes incoming audio to disk once, points the content URI at
 * that file and clears the Base64. encodeMessage reads the bytes behind the current URI, stores
 * them as Base64, saves a copy named by message id, and repoints the URI only if that copy exists.
 * Both paths write through saveFile.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceMessageHandler extends FavoritesMessageHandler<VoiceMessage> {
    private static final String TAG = "VoiceMessageHandler";

    private static final String VOICE_PATH = "/voice/";

    public VoiceMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void decodeMessage(Message message, VoiceMessage content) {
        Uri sendUri = obtainMediaFileSavedUri();

        //incoming message whose id is 0
        String fileName = message.getMessageId() + ".amr";
        // An id of 0 falls back to the UId, so a UId of "abc" gives "abc.amr".
        if (message.getMessageId() == 0) {
            fileName = message.getUId() + ".amr";
        }
        File originalFile = new File(sendUri + VOICE_PATH + fileName);
        // Writes only when Base64 is present and the file is absent; if decoding or writing fails,
        // originalFile still holds the expected path.
        if (!TextUtils.isEmpty(content.getBase64()) && !originalFile.exists()) {
            try {
                originalFile = saveFile(Base64.decode(content.getBase64(), Base64.NO_WRAP), sendUri + VOICE_PATH, fileName);
            } catch (IllegalArgumentException e) {
                SLog.e("Teams-Log", TAG, "afterDecodeMessage Not Base64 Content!");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The URI is set to that path even if nothing was written to it.
        content.setUri(Uri.fromFile(originalFile));
        content.setBase64(null);
    }

    @Override
    public void encodeMessage(Message message) {
        VoiceMessage original = (VoiceMessage) message.getContent();
        Uri sendUri = obtainMediaFileSavedUri();

        // Reads the bytes from whatever the content URI currently points at.
        byte[] voice_byte = FileUtils.getByteFromUri(original.getUri());
        File voice_file = null;
        try {
            original.setBase64(Base64.encodeToString(voice_byte, Base64.NO_WRAP));

            String fileName = message.getMessageId() + ".amr";

            // Saved under the message id, overwriting any earlier file with that name.
            voice_file = saveFile(voice_byte, sendUri + VOICE_PATH, fileName);
        } catch (IllegalArgumentException e) {
            SLog.e("Teams-Log", TAG, "beforeEncodeMessage Not Base64 Content!");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If saving failed, the URI keeps pointing at the original source.
        if (voice_file == null || !voice_file.exists()) {
            return;
        }

        Uri fileUri = Uri.fromFile(voice_file);

        original.setUri(fileUri);
    }


    /**
     * The first argument is the directory and the second is appended to it without a separator, so
     * the directory string must end with "/", as VOICE_PATH does; the stream is closed in finally
     * even if the write fails.
     */
    private static File saveFile(byte[] voice_byte, String fileName, String saveFileName) throws IOException {
        File dir = new File(fileName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(fileName + saveFileName);
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            stream.write(voice_byte);
            stream.flush();
        } finally {
            stream.close();
        }

        return file;
    }
}
