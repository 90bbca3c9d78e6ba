/*
 * Converts chat messages into favorites and later-handling records, and stored data back into
 * message content. Encoding picks a handler by the message object name, lets it adjust the
 * message, then stores the content's encoded bytes as a string. Decoding rebuilds content from the
 * type and the bytes, then runs the matching handler's decode. Record builders fill timestamps,
 * scope, search text from getSearchContent and a source type from getSourceType. Emotion images
 * can be resolved to a local file, with a download when none exists. getFormattingDate renders a
 * time relative to now.
 */
package com.brivario.teams.favorites;

import android.content.Context;
import android.net.Uri;

import cn.rongcloud.BaseApplication;

import com.brivario.teams.R;
import com.brivario.teams.favorites.handler.DefaultMessageHandler;
import com.brivario.teams.favorites.handler.EmotionImageMessageHandler;
import com.brivario.teams.favorites.handler.FavoritesMessageHandler;
import com.brivario.teams.favorites.handler.GIFMessageHandler;
import com.brivario.teams.favorites.handler.ImageMessageHandler;
import com.brivario.teams.favorites.handler.LocationMessageHandler;
import com.brivario.teams.favorites.handler.SightMessageHandler;
import com.brivario.teams.favorites.handler.VoiceMessageHandler;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.PublicArticleMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.model.FavoritesContentInfo;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.LaterDealWithContentInfo;
import io.rong.imkit.model.LaterDealWithMessageInfo;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.utils.MessageContentFactory;
import io.rong.imlib.MessageTag;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FavoritesUtils {
    /**
     * Receives the result of renderEmotionMessageContentToLocalFile. It is called straight away
     * when a local file exists, or later from the download callback.
     */
    public interface RenderCallback {
        void success(File file);

        void failed(String msg);
    }

    /**
     * 将表情消息数据转换成字符串
     *
     * @param context 上下文
     * @param message 消息体
     * @return 需要转换的JSON
     */
    public static String renderEmotionMessageContentToJson(Context context, Message message) {
        // Only image messages get the emotion handler's encoding step; other types are encoded as
        // they are.
        String objectName = message.getObjectName();
        switch (objectName) {
            case "RC:ImgMsg":
                new EmotionImageMessageHandler(context).encodeMessage(message);
                break;
            default:
                break;
        }

        // Bytes are read from the content after the handler has run, and turned into a String with
        // the platform default charset.
        byte[] data = message.getContent().encode();
        return new String(data);
    }

    /**
     * 将表情消息数据渲染到本地文件
     *
     * @param context  上下文
     * @param message  消息体
     * @param callback 回调
     */
    public static void renderEmotionMessageContentToLocalFile(Context context, Message message, RenderCallback callback) {
        // The first switch rewrites image content through the emotion handler before the second
        // switch reads its URIs.
        String objectName = message.getObjectName();
        switch (objectName) {
            case "RC:ImgMsg":
                new EmotionImageMessageHandler(context).encodeMessage(message);
                break;
            default:
                break;
        }

        switch (objectName) {
            // GIF: reports the local file when it exists; otherwise it downloads the remote URI
            // and reports the saved path. A null callback is allowed, because every report checks
            // it first.
            case "RC:GIFMsg":
                GIFMessage gifMessage = (GIFMessage) message.getContent();
                Uri localUri = gifMessage.getLocalUri();
                Uri remoteUri = gifMessage.getRemoteUri();
                boolean isLocalUriExists = FileUtils.isFileExistsWithUri(BaseApplication.getContext(), localUri);
                if (isLocalUriExists) {
                    if (callback != null) {
                        callback.success(new File(localUri.getPath()));
                    }
                } else {
                    FavoritesTask.getInstance().saveRemoteUrlToLocalPathAsnc(remoteUri.toString(), new Callback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            if (callback != null) {
                                callback.success(new File(data));
                            }
                        }

                        // On a failed download the callback gets failed.
                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            if (callback != null) {
                                callback.failed(errorCode.getMessage());
                            }
                        }
                    });
                }
                break;
            // Image: the thumbnail URI is what gets checked, and a missing thumbnail starts a
            // download of the remote image instead.
            case "RC:ImgMsg":
                ImageMessage imageMessage = (ImageMessage) message.getContent();
                Uri thumUri = imageMessage.getThumUri();
                Uri imageRemoteUri = imageMessage.getRemoteUri();
                boolean isThumUriExists = FileUtils.isFileExistsWithUri(BaseApplication.getContext(), thumUri);
                if (isThumUriExists) {
                    if (callback != null) {
                        callback.success(new File(thumUri.getPath()));
                    }
                } else {
                    //重新下载
                    FavoritesTask.getInstance().saveRemoteUrlToLocalPathAsnc(imageRemoteUri.toString(), new Callback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            if (callback != null) {
                                callback.success(new File(data));
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            if (callback != null) {
                                callback.failed(errorCode.getMessage());
                            }
                        }
                    });
                }
                break;
            // Any other object name returns without calling the callback at all.
            default:

        }


    }

    /**
     * 将消息数据转换成字符串
     *
     * @param context 上下文
     * @param message 消息
     * @return 需要转换的JSON
     */
    public static String renderMessageContentToJson(Context context, Message message) {
        // The object name must be non-null, because a switch on a null String throws
        // NullPointerException.
        String objectName = message.getObjectName();
        FavoritesMessageHandler messageHandler = null;
        // GIF has no case here and goes through the default handler, while the decode side has a
        // GIF handler.
        switch (objectName) {
            case "RC:ImgMsg":
                messageHandler = new ImageMessageHandler(context);
                break;
            case "RC:VcMsg":
                messageHandler = new VoiceMessageHandler(context);
                break;
            case "RC:SightMsg":
                messageHandler = new SightMessageHandler(context);
                break;
            case "RC:LBSMsg":
                messageHandler = new LocationMessageHandler(context);
                break;
            default:
                messageHandler = new DefaultMessageHandler(context);
                break;
        }
        // encodeMessage runs for its effect on the message; the stored JSON is read from the
        // content afterwards.
        messageHandler.encodeMessage(message);

        byte[] data = message.getContent().encode();
        return new String(data);
    }

    /**
     * Rebuilds a message shell from stored later-handling fields. It carries no content and is
     * marked as an outgoing, sent message whose read receipt has been answered.
     */
    public static Message renderLaterDealWithMessage(String messageUid, String senderUserId, String targetId, Conversation.ConversationType conversationType, String objectName, long sentTime) {
        Message message = new Message();
        message.setUId(messageUid);
        message.setSenderUserId(senderUserId);
        message.setTargetId(targetId);
        message.setConversationType(conversationType);
        message.setObjectName(objectName);
        message.setSentTime(sentTime);

        ReadReceiptInfo info = new ReadReceiptInfo();
        info.setIsReadReceiptMessage(true);
        info.setHasRespond(true);
        message.setReadReceiptInfo(info);

        Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(1);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setReceivedStatus(receivedStatus);
        message.setSentStatus(Message.SentStatus.SENT);
        return message;
    }

    /**
     * 将字符串转换成消息内容对象
     *
     * @param context 上下文
     * @param message 消息
     * @param type    消息类型
     * @param data    数据字节
     * @return 解析后的消息内容
     */
    public static MessageContent renderByteToMessageContent(Context context,
                                                            Message message,
                                                            String type,
                                                            byte[] data) {
        // When the factory returns null, the raw bytes are wrapped in a TextMessage.
        MessageContent content = MessageContentFactory.fromObjectNameAndData(type, data);
        if (content == null) {
            content = new TextMessage(data);
        }
        // A null type maps to the empty string and takes the default branch. Each typed case also
        // checks the content class, so a fallback TextMessage under a typed name skips decoding
        // entirely.
        switch (type == null ? "" : type) {
            case "RC:ImgMsg":
                if (content instanceof ImageMessage) {
                    new ImageMessageHandler(context).decodeMessage(message, (ImageMessage) content);
                }
                break;
            case "RC:VcMsg":
                if (content instanceof VoiceMessage) {
                    new VoiceMessageHandler(context).decodeMessage(message, (VoiceMessage) content);
                }
                break;
            case "RC:SightMsg":
                if (content instanceof SightMessage) {
                    new SightMessageHandler(context).decodeMessage(message, (SightMessage) content);
                }
                break;
            case "RC:LBSMsg":
                if (content instanceof LocationMessage) {
                    new LocationMessageHandler(context).decodeMessage(message, (LocationMessage) content);
                }
                break;
            case "RC:GIFMsg":
                if (content instanceof GIFMessage) {
                    new GIFMessageHandler(context).decodeMessage(message, (GIFMessage) content);
                }
                break;
            default:// 其他没有特殊需求不需要处理，正常走解码流程即可
                new DefaultMessageHandler(context).decodeMessage(message, content);
                break;
        }
        // The decoded content is set on the passed message as well as returned.
        message.setContent(content);
        return content;
    }

    /**
     * 将表情消息转换成相应的收藏信息
     *
     * @return 收藏信息
     */
    public static FavoritesInfo renderEmotionFavoritesInfoFromMessage(Context context, Message message) {
        // Unlike renderFavoritesInfoFromMessage, this works on the caller's message directly, so
        // its sent time is overwritten with the creation time before encoding.
        FavoritesInfo info = new FavoritesInfo();
        long time = System.currentTimeMillis();
        info.setCreateDate(time);
        info.setUpdateDate(time);
        info.setScope("message");

        info.setType(message.getObjectName());
        info.setSearchContent(getSearchContent(message));

        FavoritesContentInfo contentInfo = new FavoritesContentInfo();
        contentInfo.setSenderId(message.getSenderUserId());
        contentInfo.setSourceType(getSourceType(message.getConversationType()));
        contentInfo.setTargetId(message.getTargetId());
        contentInfo.setContentId(message.getUId());

        message.setSentTime(time);
        contentInfo.setContent(renderEmotionMessageContentToJson(context, message));
        info.setFavoritesContentInfo(contentInfo);
        return info;
    }

    /**
     * 将消息转换成相应的收藏信息
     *
     * @return 收藏信息
     */
    public static FavoritesInfo renderFavoritesInfoFromMessage(Context context, Message mixMessage) {
        // Fields are copied into a new Message, so the sent-time and object-name changes below
        // leave mixMessage's own fields untouched.
        Message message = new Message();
        message.setUId(mixMessage.getUId());
        message.setSenderUserId(mixMessage.getSenderUserId());
        message.setTargetId(mixMessage.getTargetId());
        message.setConversationType(mixMessage.getConversationType());
        message.setObjectName(mixMessage.getObjectName());
        message.setSentTime(mixMessage.getSentTime());
        message.setContent(mixMessage.getContent());

        FavoritesInfo info = new FavoritesInfo();
        long time = System.currentTimeMillis();
        info.setCreateDate(time);
        info.setUpdateDate(time);
        //要收藏的东西是消息还是动态
        info.setScope("message");

        // Search text is taken before the public-service conversion, so a PublicArticleMessage
        // yields its first item's title, while a PublicServiceRichContentMessage gives an empty
        // string.
        info.setSearchContent(getSearchContent(message));

        FavoritesContentInfo contentInfo = new FavoritesContentInfo();
        contentInfo.setSenderId(message.getSenderUserId());
        contentInfo.setSourceType(getSourceType(message.getConversationType()));
        contentInfo.setTargetId(message.getTargetId());
        contentInfo.setContentId(message.getUId());

        message.setSentTime(time);

        // Public-service rich and article content is rewritten into a RichContentMessage, with the
        // object name taken from its MessageTag, so the stored JSON and type describe rich
        // content.
        if (message.getContent() instanceof PublicServiceRichContentMessage) {
            PublicServiceRichContentMessage publicMessage = ((PublicServiceRichContentMessage) message.getContent());
            RichContentItem item = publicMessage.getMessage();
            message.setContent(RichContentMessage.obtain(item.getTitle(), item.getDigest(), item.getImageUrl(), item.getUrl()));
            MessageTag tag = RichContentMessage.class.getAnnotation(MessageTag.class);
            message.setObjectName(tag.value());
        } else if (message.getContent() instanceof PublicArticleMessage) {
            PublicArticleMessage publicArticleMessage = (PublicArticleMessage) message.getContent();
            // get(0) needs at least one content item; a null first item leaves the article content
            // unchanged.
            PublicArticleItem articleItem = (PublicArticleItem) publicArticleMessage.getContentItems().get(0);
            if (articleItem != null) {
                message.setContent(RichContentMessage.obtain(articleItem.getTitle(), articleItem.getDigest(), articleItem.getImageURL(), articleItem.getUrl()));
                MessageTag tag = RichContentMessage.class.getAnnotation(MessageTag.class);
                message.setObjectName(tag.value());
            }

        }
        contentInfo.setContent(renderMessageContentToJson(context, message));
        info.setFavoritesContentInfo(contentInfo);
        // Type is set last so that it reflects any object name rewritten above.
        info.setType(message.getObjectName());
        return info;
    }

    /**
     * 渲染消息的稍后处理
     *
     * @param context    上下文
     * @param mixMessage 稍后处理的消息
     * @return 需要的数据
     */
    public static LaterDealWithMessageInfo renderLaterDealWithMessageInfoFromMessage(Context
                                                                                             context, Message
                                                                                             mixMessage) {
        // Unlike the favorites builders, the caller's message is encoded in place, and its
        // original sent time is kept in the content info.
        LaterDealWithMessageInfo info = new LaterDealWithMessageInfo();
        long time = System.currentTimeMillis();
        info.setCreateDate(time);
        info.setUpdateDate(time);
        //要收藏的东西是消息还是动态
        info.setScope("message");
        info.setType(mixMessage.getObjectName());
        info.setSearchContent(getSearchContent(mixMessage));
        LaterDealWithContentInfo contentInfo = new LaterDealWithContentInfo();
        contentInfo.setMessageSentTime(mixMessage.getSentTime());
        contentInfo.setSenderId(mixMessage.getSenderUserId());
        contentInfo.setSourceType(getSourceType(mixMessage.getConversationType()));
        contentInfo.setTargetId(mixMessage.getTargetId());
        contentInfo.setContentId(mixMessage.getUId());
        contentInfo.setContent(renderMessageContentToJson(context, mixMessage));
        info.setLaterDealWithContentInfo(contentInfo);
        return info;
    }

    /**
     * 将动态消息转换成相应的收藏信息
     *
     * @return 收藏信息
     */
    public static FavoritesInfo renderFavoritesInfoFromMoment(Context context, Message message) {
        // Moment variant: the source type is fixed to the moment value instead of being derived
        // from the conversation, so getSourceType and its exception are not involved.
        FavoritesInfo info = new FavoritesInfo();
        long time = System.currentTimeMillis();
        info.setCreateDate(time);
        info.setUpdateDate(time);
        //要收藏的东西是消息还是动态
        info.setScope("message");

        info.setType(message.getObjectName());
        info.setSearchContent(getSearchContent(message));

        FavoritesContentInfo contentInfo = new FavoritesContentInfo();
        contentInfo.setSenderId(message.getSenderUserId());
        contentInfo.setSourceType(FavoritesTask.FavoritesSourceType.SOURCE_TYPE_MOMENT.getValue());
        contentInfo.setTargetId(message.getTargetId());
        contentInfo.setContentId(message.getUId());
        // For image content the remote URI is also stored as the record's URL.
        if (message.getContent() instanceof ImageMessage) {
            contentInfo.setUrl(((ImageMessage) message.getContent()).getRemoteUri().toString());
        }

        message.setSentTime(message.getSentTime());
        contentInfo.setContent(renderMessageContentToJson(context, message));
        info.setFavoritesContentInfo(contentInfo);
        return info;
    }

    /**
     * 获取搜索的内容
     *
     * @param message 消息内容
     * @return 搜索内容
     */
    public static String getSearchContent(Message message) {
        // Returns an empty string when the content is null or matches none of the listed types.
        String searchContent = "";
        if (message.getContent() instanceof TextMessage) {
            searchContent = ((TextMessage) message.getContent()).getContent();
        } else if (message.getContent() instanceof FileMessage) {
            searchContent = ((FileMessage) message.getContent()).getName();
        } else if (message.getContent() instanceof LocationMessage) {
            searchContent = ((LocationMessage) message.getContent()).getPoi();
        } else if (message.getContent() instanceof RichContentMessage) {
            searchContent = ((RichContentMessage) message.getContent()).getTitle();
        } else if (message.getContent() instanceof QWorkSessionMessage) {
            searchContent = ((QWorkSessionMessage) message.getContent()).conversationDigest();
        } else if (message.getContent() instanceof PublicArticleMessage) {
            PublicArticleMessage publicArticleMessage = (PublicArticleMessage) message.getContent();
            PublicArticleItem articleItem = (PublicArticleItem) publicArticleMessage.getContentItems().get(0);
            if (articleItem != null) {
                searchContent = articleItem.getTitle();
            }
        }
        return searchContent;
    }

    /**
     * 将会话类型转换成相应的收藏类型
     */
    public static int getSourceType(Conversation.ConversationType conversationType) {
        // A null conversation type throws NullPointerException at the switch. Unsupported types
        // throw IllegalStateException, which passes out of the emotion, message and later-handling
        // builders.
        switch (conversationType) {
            case PRIVATE:
                //一对一聊天
                return FavoritesTask.FavoritesSourceType.SOURCE_TYPE_PRIVATE.getValue();
            case GROUP:
                //群组
                return FavoritesTask.FavoritesSourceType.SOURCE_TYPE_GROUP.getValue();
            case APP_PUBLIC_SERVICE:
                //公众号
                return FavoritesTask.FavoritesSourceType.SOURCE_TYPE_PUBLIC_SERVICE.getValue();
            default:
                throw new IllegalStateException("favorites does not support this type of conversation");
        }
    }

    /**
     * 获取格式化数据
     */
    public static String getFormattingDate(long time, Context mContext) {
        // Same hour: the minute-level strings, where a difference of 0 or 1 (or negative, for a
        // future time) counts as "just now". Same day: hour and minute. The previous day, also
        // across a month or year boundary: a yesterday prefix. Anything else: the calendar format.
        long curTimeMillis = System.currentTimeMillis();
        Calendar dateCal = getCalendar(time);
        Calendar nowCal = getCalendar(curTimeMillis);

        if (dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) {
            if (dateCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)) {
                if (dateCal.get(Calendar.DATE) == nowCal.get(Calendar.DATE)) {
                    if (dateCal.get(Calendar.HOUR_OF_DAY) == nowCal.get(Calendar.HOUR_OF_DAY)) {
                        // Minutes are compared within the same hour, e.g. 10:05 now against 10:02
                        // gives 3, which is formatted into the plural string.
                        long minutes = nowCal.get(Calendar.MINUTE) - dateCal.get(Calendar.MINUTE);
                        if (minutes < 2) {
                            return mContext.getResources().getString(R.string.favorites_time_format_minute);
                        }
                        return String.format(mContext.getResources().getString(R.string.favorites_time_format_minutes), minutes);
                    } else {
                        // Same day but a different hour: shown as hour and minute.
                        return formatDate(mContext, time, R.string.favorites_time_format_hour_minute);
                    }
                } else if (dateCal.get(Calendar.DATE) == nowCal.get(Calendar.DATE) - 1) {
                    return mContext.getString(R.string.rc_yesterday_format)
                            + " " + formatDate(mContext, time, R.string.favorites_time_yesterday);
                } else {
                    return formatDate(mContext, time, R.string.favorites_time_format_this_year_calendar);
                }

            } else if (isYesterday(dateCal, nowCal)) {
                return mContext.getString(R.string.rc_yesterday_format)
                        + " " + formatDate(mContext, time, R.string.favorites_time_yesterday);
            } else {
                return formatDate(mContext, time, R.string.favorites_time_format_this_year_calendar);
            }

        }
        //不属于今年时仍可能是跨年的昨天
        if (isYesterday(dateCal, nowCal)) {
            return mContext.getString(R.string.rc_yesterday_format)
                    + " " + formatDate(mContext, time, R.string.favorites_time_yesterday);
        }
        return formatDate(mContext, time, R.string.favorites_time_format_this_year_calendar);
    }

    private static boolean isYesterday(Calendar dateCal, Calendar nowCal) {
        // The clone keeps nowCal unchanged. Comparing year and day of year then also matches 31
        // December against 1 January.
        Calendar yesterday = (Calendar) nowCal.clone();
        yesterday.add(Calendar.DATE, -1);
        return dateCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && dateCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar in the default time zone and locale, set to the given milliseconds.
     */
    private static Calendar getCalendar(Long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static String formatDate(Context context, long time, int format) {
        // The pattern comes from a string resource and is applied with the default locale; format
        // receives the boxed long as milliseconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(format));
        return simpleDateFormat.format(time);
    }

}
