/*
 * Turns chat messages into favorites records, turns stored favorites bytes back into message
 * content, and formats a favorite's timestamp for display. A type-specific RceMessageHandler picks
 * the work per message by its object name: it runs encodeMessage before the content is serialized,
 * or decodeMessage after bytes are parsed. The three render*FavoritesInfo builders share one flow.
 * They stamp the create time and update time, derive search text and source type, then serialize
 * the content through the matching render*ToJson method. The date helpers compare the favorite's
 * calendar fields with the current time to choose between a relative minute count, a clock time, a
 * yesterday form or a full date pattern.
 */
package cn.rongcloud.rce.kit.ui.favorites;

import android.content.Context;

import cn.rongcloud.common.util.UriTofilePath;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.handler.DefaultMessageHandler;
import cn.rongcloud.rce.kit.ui.favorites.handler.EmotionImageMessageHandler;
import cn.rongcloud.rce.kit.ui.favorites.handler.ImageMessageHandler;
import cn.rongcloud.rce.kit.ui.favorites.handler.LocationMessageHandler;
import cn.rongcloud.rce.kit.ui.favorites.handler.RceMessageHandler;
import cn.rongcloud.rce.kit.ui.favorites.handler.SightMessageHandler;
import cn.rongcloud.rce.kit.ui.favorites.handler.VoiceMessageHandler;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.model.FavoritesContentInfo;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FavoritesUtils {
    /**
     * 返回表情消息的String，图片消息先经表情处理器编码
     */
    public static String renderEmotionMessageContentToJson(Context context, Message message) {
        // Only image messages get the emotion handler's encoding. Every other type is serialized
        // exactly as it stands, and the handler variable is not used after the switch.
        RceMessageHandler handler;
        switch (message.getObjectName()) {
            case "RC:ImgMsg":
                handler = new EmotionImageMessageHandler(context);
                handler.encodeMessage(message);
                break;
            default:
                break;
        }

        // The content is mutated in place by the handler above, so the caller's Message carries
        // the encoded state afterwards.
        byte[] bytes = message.getContent().encode();
        return new String(bytes);
    }

    /**
     * Returns the local file behind an emotion favorite. An image uses its thumbnail URI and a GIF
     * uses its local URI. Any other object name returns null.
     */
    public static File renderEmotionMessageContentToLocalFile(Context context, Message message) {
        RceMessageHandler handler;
        // Only images pass through the emotion handler before their path is read. GIF messages go
        // straight to the path lookup.
        switch (message.getObjectName()) {
            case "RC:ImgMsg":
                handler = new EmotionImageMessageHandler(context);
                handler.encodeMessage(message);
                break;
            default:
                break;
        }
        File file = null;
        switch (message.getObjectName()) {
            case "RC:ImgMsg":
                ImageMessage imageMessage = (ImageMessage) message.getContent();
                // The file is built from the path that UriTofilePath resolves for the URI. A path
                // that cannot be resolved surfaces here, not later.
                file = new File(UriTofilePath.getFilePathByUri(context, imageMessage.getThumUri()));
                break;
            case "RC:GIFMsg":
                GIFMessage imageMessage2 = (GIFMessage) message.getContent();
                file = new File(UriTofilePath.getFilePathByUri(context, imageMessage2.getLocalUri()));
                break;
            default:
                break;
        }

        return file;
    }

    /**
     * 返回Message的String
     */
    public static String renderMessageContentToJson(Context context, Message message) {
        RceMessageHandler handler;
        // Any type not listed, such as text, file or rich content, falls back to
        // DefaultMessageHandler. Every message therefore gets an encode pass before serialization.
        switch (message.getObjectName()) {
            case "RC:ImgMsg":
                handler = new ImageMessageHandler(context);
                break;
            case "RC:VcMsg":
                handler = new VoiceMessageHandler(context);
                break;
            case "RC:SightMsg":
                handler = new SightMessageHandler(context);
                break;
            case "RC:LBSMsg":
                handler = new LocationMessageHandler(context);
                break;
            default:
                handler = new DefaultMessageHandler(context);
                break;
        }
        handler.encodeMessage(message);
        byte[] bytes = message.getContent().encode();
        return new String(bytes);
    }

    /**
     * 按消息类型把字节解码为消息内容，并设置到message上
     */
    public static MessageContent renderByteToMessageContent(Context context, Message message, String type, byte[] bytes) {
        RceMessageHandler handler = null;
        MessageContent content = null;
        // An unknown type leaves both content and handler null. The method then sets null as the
        // message content and returns null.
        switch (type) {
            case "RC:TxtMsg":
                content = new TextMessage(bytes);
                handler = new DefaultMessageHandler(context);
                break;
            case "RC:VcMsg":
                content = new VoiceMessage(bytes);
                handler = new VoiceMessageHandler(context);
                break;
            case "RC:ImgMsg":
                content = new ImageMessage(bytes);
                handler = new ImageMessageHandler(context);
                break;
            case "RC:SightMsg":
                content = new SightMessage(bytes);
                handler = new SightMessageHandler(context);
                break;
            case "RC:LBSMsg":
                content = new LocationMessage(bytes);
                handler = new LocationMessageHandler(context);
                break;
            case "RC:FileMsg":
                content = new FileMessage(bytes);
                handler = new DefaultMessageHandler(context);
                break;
            case "RC:ImgTextMsg":
                content = new RichContentMessage(bytes);
                handler = new DefaultMessageHandler(context);
                break;
            default:
                break;
        }
        // decodeMessage receives the freshly parsed content before it is attached. The handler can
        // therefore adjust it using the message's other fields.
        if (handler != null) {
            handler.decodeMessage(message, content);
        }
        message.setContent(content);
        return content;
    }

    /**
     * 返回emoji和图片的收藏对象
     */
    public static FavoritesInfo renderEmotionFavoritesInfoFromMessage(Context context, Message message) {
        // The create and update times are the same instant for a new favorite. The message's sent
        // time is overwritten with that instant before encoding, so the serialized content carries
        // the favoriting time.
        FavoritesInfo info = new FavoritesInfo();
        info.setCreateDate(System.currentTimeMillis());
        info.setUpdateDate(info.getCreateDate());
        info.setScope("message");
        info.setType(message.getObjectName());
        info.setSearchContent(getSearchContent(message));

        FavoritesContentInfo contentInfo = new FavoritesContentInfo();
        contentInfo.setSenderId(message.getSenderUserId());
        // getSourceType throws IllegalStateException for any conversation type other than private,
        // group or public service. Building a favorite from, for example, a system conversation
        // fails here.
        contentInfo.setSourceType(getSourceType(message.getConversationType()));
        contentInfo.setTargetId(message.getTargetId());
        contentInfo.setContentId(message.getUId());
        message.setSentTime(info.getCreateDate());
        // Unlike renderFavoritesInfoFromMessage, this builder serializes through the emotion path,
        // so only image content is re-encoded.
        contentInfo.setContent(renderEmotionMessageContentToJson(context, message));
        info.setFavoritesContentInfo(contentInfo);
        return info;
    }

    /**
     * 返回普通消息的收藏对象
     */
    public static FavoritesInfo renderFavoritesInfoFromMessage(Context context, Message message) {
        FavoritesInfo info = new FavoritesInfo();
        info.setCreateDate(System.currentTimeMillis());
        info.setUpdateDate(info.getCreateDate());
        info.setScope("message");
        info.setType(message.getObjectName());
        info.setSearchContent(getSearchContent(message));

        FavoritesContentInfo contentInfo = new FavoritesContentInfo();
        contentInfo.setSenderId(message.getSenderUserId());
        contentInfo.setSourceType(getSourceType(message.getConversationType()));
        contentInfo.setTargetId(message.getTargetId());
        contentInfo.setContentId(message.getUId());
        message.setSentTime(info.getCreateDate());
        contentInfo.setContent(renderMessageContentToJson(context, message));
        info.setFavoritesContentInfo(contentInfo);
        return info;
    }

    /**
     * 返回朋友圈消息的收藏对象
     */
    public static FavoritesInfo renderFavoritesInfoFromMoment(Context context, Message message) {
        // Moment favorites always use the moment source type, whatever the message's conversation
        // type. They also keep the message's own sent time instead of the favoriting time.
        FavoritesInfo info = new FavoritesInfo();
        info.setCreateDate(System.currentTimeMillis());
        info.setUpdateDate(info.getCreateDate());
        info.setScope("message");
        info.setType(message.getObjectName());
        info.setSearchContent(getSearchContent(message));

        FavoritesContentInfo contentInfo = new FavoritesContentInfo();
        contentInfo.setSenderId(message.getSenderUserId());
        contentInfo.setSourceType(FavoritesTask.FavoritesSourceType.SOURCE_TYPE_MOMENT.getValue());
        contentInfo.setTargetId(message.getTargetId());
        contentInfo.setContentId(message.getUId());
        // Only image content records a URL, taken from the remote URI's string form.
        if (message.getContent() instanceof ImageMessage) {
            contentInfo.setUrl(((ImageMessage) message.getContent()).getRemoteUri().toString());
        }
        message.setSentTime(message.getSentTime());
        contentInfo.setContent(renderMessageContentToJson(context, message));
        info.setFavoritesContentInfo(contentInfo);
        return info;
    }

    /**
     * 获取SearchContent
     */
    public static String getSearchContent(Message message) {
        // Only text, file name, location POI and rich-content title are searchable. Every other
        // content type yields an empty string, never null from this method.
        if (message.getContent() instanceof TextMessage) {
            return ((TextMessage) message.getContent()).getContent();
        } else if (message.getContent() instanceof FileMessage) {
            return ((FileMessage) message.getContent()).getName();
        } else if (message.getContent() instanceof LocationMessage) {
            return ((LocationMessage) message.getContent()).getPoi();
        } else if (message.getContent() instanceof RichContentMessage) {
            return ((RichContentMessage) message.getContent()).getTitle();
        }
        return "";
    }

    /**
     * 获取来源类型
     */
    public static int getSourceType(Conversation.ConversationType conversationType) {
        FavoritesTask.FavoritesSourceType sourceType;
        switch (conversationType) {
            case PRIVATE:
                sourceType = FavoritesTask.FavoritesSourceType.SOURCE_TYPE_PRIVATE;
                break;
            case GROUP:
                sourceType = FavoritesTask.FavoritesSourceType.SOURCE_TYPE_GROUP;
                break;
            case APP_PUBLIC_SERVICE:
                sourceType = FavoritesTask.FavoritesSourceType.SOURCE_TYPE_PUBLIC_SERVICE;
                break;
            default:
                throw new IllegalStateException("favorites does not support this type of conversation");
        }
        return sourceType.getValue();
    }

    /**
     * 格式化成日期
     */
    public static String getFormattingDate(long date, Context context) {
        // The nested checks narrow from year to month to day to hour. Each branch picks one
        // resource pattern, and the minute count is used only when both times fall in the same
        // clock hour.
        String dateStr;
        long currentTime = System.currentTimeMillis();
        Calendar createCalendar = getCalendar(date);
        Calendar nowCalendar = getCalendar(currentTime);

        if (createCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
            if (createCalendar.get(Calendar.MONTH) == nowCalendar.get(Calendar.MONTH)) {
                if (createCalendar.get(Calendar.DATE) == nowCalendar.get(Calendar.DATE)) {
                    if (createCalendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY)) {
                        // The difference is between minute fields within the same hour. For
                        // example, created at 10:15 and now 10:20 gives 5, which is inserted into
                        // the minutes format. A creation time later in the same hour gives a
                        // negative number and takes the first branch.
                        long diffMinute = nowCalendar.get(Calendar.MINUTE) - createCalendar.get(Calendar.MINUTE);
                        if (diffMinute < 2) {
                            dateStr = context.getResources()
                                             .getString(R.string.rce_favorites_time_format_minute);
                        } else {
                            dateStr = String.format(context.getResources()
                                      .getString(R.string.rce_favorites_time_format_minutes),
                                                    diffMinute);
                        }
                    } else {
                        dateStr = formatDate(context, date,
                                             R.string.rce_favorites_time_format_hour_minute);
                    }
                } else if (createCalendar.get(Calendar.DATE) == nowCalendar.get(Calendar.DATE) - 1) {
                    dateStr = formatDate(context, date, R.string.rce_favorites_time_yesterday);
                } else {
                    dateStr = formatDate(context, date,
                                         R.string.rce_favorites_time_format_this_year_calendar);
                }
            } else if (isYesterday(createCalendar, nowCalendar)) {
                dateStr = formatDate(context, date, R.string.rce_favorites_time_yesterday);
            } else {
                dateStr = formatDate(context, date,
                                     R.string.rce_favorites_time_format_this_year_calendar);
            }
        } else if (isYesterday(createCalendar, nowCalendar)) {
            dateStr = formatDate(context, date, R.string.rce_favorites_time_yesterday);
        } else {
            dateStr = formatDate(context, date,
                                 R.string.rce_favorites_time_format_this_year_calendar);
        }
        return dateStr;
    }

    /**
     * Clones the current calendar so the caller's instance is not shifted. It then compares year
     * and day-of-year, which also covers month and year boundaries.
     */
    private static boolean isYesterday(Calendar createCalendar, Calendar nowCalendar) {
        Calendar yesterday = (Calendar) nowCalendar.clone();
        yesterday.add(Calendar.DATE, -1);
        return createCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && createCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Uses the device's default time zone and locale, so all comparisons are in local time.
     */
    private static Calendar getCalendar(Long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The pattern comes from a string resource, and formatting always uses Locale.CHINA whatever
     * the device locale is.
     */
    private static String formatDate(Context context, long time, int formatString) {
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(formatString), Locale.CHINA);
        return formatter.format(time);
    }
}
