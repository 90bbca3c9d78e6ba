/*
 * Public-account article message holding an ordered list of PublicArticleItem entries. The
 * ByteArray constructor builds one item from each element of the "articles" JSON array and passes
 * the element's position as its index. encode writes that array back, one object per item, with
 * the item's stored fields. The Parcel path stores the list as a typed list and rebuilds it with
 * PublicArticleItem.CREATOR.
 */
package io.rong.imkit.message

import android.os.Parcel
import android.os.Parcelable

import io.rong.common.RLog
import io.rong.imkit.model.PublicArticleItem
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 富媒体消息
 */
@MessageTag(value = "SK:PSImgTxtMsg", flag = 3)
data class PublicArticleMessage(var contentItems: MutableList<PublicArticleItem> = arrayListOf()) : MessageContent(), Parcelable {


    /**
     * A missing "articles" key leaves the list empty. A JSONException partway through keeps the
     * items already added and is only logged.
     */
    internal constructor(data: ByteArray) : this() {
        val info = String(data, Charsets.UTF_8)
        try {
            val jsonObj = JSONObject(info)
            val articles = jsonObj.optJSONArray("articles")
            articles?.run {
                val length = articles.length()
                for (i in 0 until length) {
                    val article = getJSONObject(i)
                    // The array position becomes the index, e.g. the third element gets index 2.
                    contentItems.add(PublicArticleItem(article, i))
                }
            }
        } catch (e: JSONException) {
            RLog.e("SK:PSImgTxtMsg", e.message ?: "JSON Parsing error")
        }

    }

    internal constructor(parcel: Parcel) : this() {
        // A null result from createTypedArrayList leaves contentItems empty.
        parcel.createTypedArrayList(PublicArticleItem.CREATOR)?.run {
            contentItems.addAll(this)
        }

    }

    /**
     * Unlike decoding, which only logs, any failure here is rethrown as a RuntimeException.
     */
    override fun encode(): ByteArray {
        val jsonObj = JSONObject()
        try {
            val articles = JSONArray()
            contentItems.run {
                for (items in this) {
                    val article = JSONObject()
                    article.put("messageUid", items.messageUid)
                    // The index is taken from the item as stored, not recomputed from its current
                    // list position.
                    article.put("index", items.index)
                    article.put("oName", items.oName)
                    article.put("articleUid", items.articleUid)
                    article.put("title", items.title)
                    article.put("digest", items.digest)
                    article.put("imageURL", items.imageURL)
                    article.put("url", items.url)
                    articles.put(article)
                }
            }
            jsonObj.put("articles", articles)
            return jsonObj.toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            throw RuntimeException("Failed to encode PublicArticleMessage", e)
        }
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // Written as a typed list so the Parcel constructor can read it back with
            // createTypedArrayList.
            writeTypedList(contentItems)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PublicArticleMessage> {
        override fun createFromParcel(parcel: Parcel): PublicArticleMessage {
            return PublicArticleMessage(parcel)
        }

        override fun newArray(size: Int): Array<PublicArticleMessage?> {
            return arrayOfNulls(size)

        }
    }
}
