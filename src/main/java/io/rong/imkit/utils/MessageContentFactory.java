/*
 * Turns a message type id and its serialized payload into a concrete MessageContent by picking the
 * constructor that matches the id. The JSON entry point encodes the string as UTF-8 and hands the
 * bytes to the byte-array entry point, which does all the work. An empty id or a null payload
 * gives null, and so does any exception while decoding. Ids with no case of their own are decoded
 * as TextMessage.
 */
package io.rong.imkit.utils;

import android.text.TextUtils;

import io.rong.imkit.feature.forward.CombineMessage;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.nio.charset.StandardCharsets;

public final class MessageContentFactory {

    private MessageContentFactory() {
    }

    /**
     * Returns null for an empty or null id or a null JSON string; otherwise returns exactly what
     * fromObjectNameAndData gives for the string's UTF-8 bytes.
     */
    public static MessageContent fromObjectNameAndJson(String typeId, String messageJson) {
        if (TextUtils.isEmpty(typeId) || messageJson == null) {
            return null;
        }

        // Naming UTF-8 keeps the bytes independent of the device's default charset.
        return fromObjectNameAndData(typeId, messageJson.getBytes(StandardCharsets.UTF_8));
    }

    public static MessageContent fromObjectNameAndData(String typeId, byte[] data) {
        if (TextUtils.isEmpty(typeId) || data == null) {
            return null;
        }

        MessageContent result = null;
        try {
            // A String switch compares with equals, so ids must match exactly, including case:
            // "RC:ImgMsg" builds an ImageMessage, while "rc:imgmsg" falls to the default and
            // builds a TextMessage.
            switch (typeId) {
                case TextMsgUtils:
                    result = new TextMessage(data);
                    break;
                case ImageUtils:
                    result = new ImageMessage(data);
                    break;
                case VoiceUtils:
                    result = new VoiceMessage(data);
                    break;
                case FileUtils:
                    result = new FileMessage(data);
                    break;
                case ImgTextUtils:
                    result = new RichContentMessage(data);
                    break;
                case SightUtils:
                    result = new SightMessage(data);
                    break;
                case GIFUtils:
                    result = new GIFMessage(data);
                    break;
                case LBSUtils:
                    result = new LocationMessage(data);
                    break;
                case CardUtils:
                    result = new ContactMessage(data);
                    break;
                case ReferenceUtils:
                    result = new ReferenceMessage(data);
                    break;
                case RichTextMsgUtils:
                    result = new DeltaContentMessage(data);
                    break;

                case MarkDownUtils:
                    result = new MarkDownContentMessage(data);
                    break;
                case CombineMsgRC:
                    result = new CombineMessage(data);
                    break;
                case OgUrlMsgRC:
                    result = new OGUrlParserContentMessage(data);
                    break;
                case QworkSessionRC:
                    result = new QWorkSessionMessage(data);
                    break;
                // Unknown ids are not rejected: the payload goes to the TextMessage constructor,
                // so a caller only gets null for such an id if that constructor throws.
                default:
                    result = new TextMessage(data);
                    break;
            }
        } catch (Exception ignored) {
            // An exception from any message constructor is swallowed and reported as null, so
            // callers must null-check the result instead of catching.
            result = null;
        }
        return result;

    }

    /**
     * Each id is a static final String set from a literal, which makes it a compile-time constant;
     * the case labels above accept only such constants, so an id computed at run time could not be
     * used there.
     */
    private static final String TextMsgUtils = "RC:TxtMsg";
    private static final String ImageUtils = "RC:ImgMsg";
    private static final String VoiceUtils = "RC:VcMsg";
    private static final String FileUtils = "RC:FileMsg";
    private static final String ImgTextUtils = "RC:ImgTextMsg";
    private static final String SightUtils = "RC:SightMsg";
    private static final String GIFUtils = "RC:GIFMsg";
    private static final String LBSUtils = "RC:LBSMsg";
    private static final String CardUtils = "RC:CardMsg";
    private static final String ReferenceUtils = "RCE:ReferenceMsg";
    private static final String RichTextMsgUtils = "SK:RichTextMsg";

    private static final String MarkDownUtils = "SK:Markdown";
    private static final String CombineMsgRC = "RC:CombineMsg";
    private static final String OgUrlMsgRC = "SK:OgUrlMsg";
    private static final String QworkSessionRC = "SK:QWorkSession";

}
