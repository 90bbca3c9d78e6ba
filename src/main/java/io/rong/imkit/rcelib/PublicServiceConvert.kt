/*
 * Turns public-service rich-content messages into PublicArticleMessage content, wraps them in a
 * UiMessage and sets each one's read flag from a locally stored notification record keyed by
 * message uId. The conversion replaces the given Message's content in place before wrapping it.
 * Content of any other type yields null. Recalling a public-service message deletes its stored
 * message and article data by the same uId.
 */
package io.rong.imkit.rcelib

import io.rong.imkit.message.PublicArticleMessage
import io.rong.imkit.model.AppNotificationInfo
import io.rong.imkit.model.AppNotificationStatus
import io.rong.imkit.model.PublicArticleItem
import io.rong.imkit.model.UiMessage
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage

class PublicServiceConvert {
    companion object {

        /**
         * Single-article content becomes one item at index 0. Multi-article content becomes one
         * item per non-null entry. An existing PublicArticleMessage has its items restamped with
         * the message's uId, objectName and position. Null text fields become empty strings.
         */
        @JvmStatic
        fun convertToPublicArticleMessageIfNeeded(message: Message): UiMessage? {
         if (message.content is PublicServiceRichContentMessage) {
             val publicArticleMessage = PublicArticleMessage()
             val serviceRichContentMessage = message.content as PublicServiceRichContentMessage
             // Single-article content with no inner item returns null before content is replaced,
             // leaving the Message untouched.
             val richContentItem = serviceRichContentMessage.message ?: return null
             //根据项目自己的model将数据转换为公众号里面的文章类型
             val item = PublicArticleItem(
                 message.uId,
                 0,
                 message.objectName,
                 "",
                 richContentItem.title ?: "",
                 richContentItem.digest ?: "",
                 richContentItem.imageUrl ?: "",
                 richContentItem.url ?: "")
             publicArticleMessage.contentItems.add(item)
             message.content = publicArticleMessage
         } else if (message.content is PublicServiceMultiRichContentMessage) {
             val publicArticleMessage = PublicArticleMessage()
             // Null entries are dropped before indexing, so entries [a, null, b] give items with
             // indices 0 and 1. A null or all-null list still yields an empty
             // PublicArticleMessage.
             val serviceRichContentMessage = message.content as PublicServiceMultiRichContentMessage
              (serviceRichContentMessage.messages ?: emptyList()).filterNotNull().forEachIndexed { index, it ->
                  val item = PublicArticleItem(
                      message.uId,
                      index,
                      message.objectName,
                      "",
                      it.title ?: "",
                      it.digest ?: "",
                      it.imageUrl ?: "",
                      it.url ?: "")
                       publicArticleMessage.contentItems.add(item)
              }
             message.content = publicArticleMessage
         } else  if (message.content is PublicArticleMessage) {
             val publicArticleMessage = message.content as PublicArticleMessage
             // Already-converted content only needs its items re-linked to this message's uId,
             // objectName and position.
             publicArticleMessage.contentItems.forEachIndexed { index, content ->
                 println("Index: $index, Item: $content")
                 content.messageUid = message.uId
                 content.index = index
                 content.oName = message.objectName
             }
         }else{
             return null
         }
            val uiMessage = UiMessage(message)
            //处理数据已读未读类型逻辑
            configItemReadStatus(uiMessage)
            return uiMessage
        }

        /**
         * With an existing record, the message is unread only when the status is UNREAD; any other
         * status counts as read.
         */
        private fun configItemReadStatus(uiMessage: UiMessage) {
            //本地已存有该消息的已读状态数据则按其更新状态,没有则初始化一条
            val appNotificationInfoFromDB = AppNotificationTask.getInstance()
                .getAppNotificationInfoFromDB(uiMessage.uId, "AppArticleRead")
            if (appNotificationInfoFromDB != null){
                if (appNotificationInfoFromDB.appNotificationStatus == AppNotificationStatus.UNREAD){
                    uiMessage.unReaded = true
                }else{
                    uiMessage.unReaded = false
                }
            }else{
                //初始化一个通知数据到数据库内
                val info = AppNotificationInfo()
                info.appName = "公众号文章已读"
                info.appSign = "AppArticleRead"
                info.version = "1.0"
                info.uid = uiMessage.uId
                // Without a record, sentTime 1661443199999 is saved as READED and shown as read,
                // while 1661443200000 or later is saved as UNREAD.
                if (uiMessage.sentTime < 1661443200000L) {
                    //早于该时间且本地没有记录的消息,默认已读
                    info.appNotificationStatus = AppNotificationStatus.READED
                    uiMessage.unReaded = false
                }else{
                    info.appNotificationStatus = AppNotificationStatus.UNREAD
                    //其余数据都是未读类型
                    uiMessage.unReaded = true
                }
                // Once saved, later conversions of the same uId take the existing-record branch
                // instead of deciding from sentTime again.
                AppNotificationTask.getInstance().saveAppNotificationInfoToDB(info)
            }
        }

        /**
         * Only APP_PUBLIC_SERVICE and PUBLIC_SERVICE conversations trigger deletion; all other
         * conversation types are ignored.
         */
        @JvmStatic
        fun recallPublicServiceMessageIfNeed(message: Message) {
            //判断消息类型是否为公众号消息，是则删除对应的公众号消息与文章数据
            if (message.conversationType == Conversation.ConversationType.APP_PUBLIC_SERVICE ||
                    message.conversationType == Conversation.ConversationType.PUBLIC_SERVICE) {

                deleteMessage(message)
            }
        }

        private fun deleteMessage(message: Message) {
            // The stored message and its articles are both removed by the message uId, the same
            // key used for the items during conversion.
            PublicServiceTask.getInstance().deletePublicServiceMessageByMessageUid(message.uId)
            PublicServiceTask.getInstance().deletePublicServiceArticleByMessageUid(message.uId)
        }
    }
}
