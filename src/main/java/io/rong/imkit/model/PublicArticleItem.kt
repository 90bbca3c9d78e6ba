/*
 * Holds one article inside a public-service message. It is built either from a JSON object plus
 * the article's position, or from a Parcel, and writes itself back to a Parcel so it can be passed
 * between Android components. Missing JSON keys and null Parcel strings both become empty strings,
 * so no field is ever null.
 */
package io.rong.imkit.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * 公众号消息内部的文章item。
 */
data class PublicArticleItem(
    var messageUid: String = "", // 公众号消息uid
    var index: Int = -1, // 公众号消息内部文章的排序
    var oName: String = "", // 文章所属公众号的名称
    var articleUid: String = "", // 文章在公众号消息内部的uuid
    var title: String = "", // 标题
    var digest: String = "", // 摘要
    var imageURL: String = "", // 图片
    var url: String = ""
) : Parcelable {

    // 用来给文章编号的唯一性
    val articleId: String
        get() = "${messageUid}_$index"

    /**
     * The index comes from the caller, not the JSON, and the key "picurl" fills imageURL. For
     * example, messageUid "m1" with index 2 gives articleId "m1_2".
     */
    constructor(json: JSONObject, index: Int) : this(
        json.optString("messageUid", ""),
        index,
        json.optString("oName", ""),
        json.optString("articleUid", ""),
        json.optString("title", ""),
        json.optString("digest", ""),
        json.optString("picurl", ""),
        json.optString("url", "")
    )

    /**
     * Reads fields in the same order that writeToParcel writes them. Changing one order without
     * the other shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageUid)
        parcel.writeInt(index)
        parcel.writeString(oName)
        parcel.writeString(articleUid)
        parcel.writeString(title)
        parcel.writeString(digest)
        parcel.writeString(imageURL)
        parcel.writeString(url)
    }

    /**
     * Android's Parcelable machinery looks up this CREATOR object to rebuild instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PublicArticleItem> {
        override fun createFromParcel(parcel: Parcel): PublicArticleItem {
            return PublicArticleItem(parcel)
        }

        override fun newArray(size: Int): Array<PublicArticleItem?> {
            return arrayOfNulls(size)
        }
    }
}
