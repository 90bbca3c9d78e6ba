/*
 * Red-packet message content made of nullable fields: the code, wishes, cover images, cover id,
 * type, receiver and count. It can be built from a Parcel, a Map or JSON bytes, and is written out
 * as JSON by encode or as a Parcel by writeToParcel. JSON output holds only the fields that have a
 * value, and JSON input reads only the keys that are present, so a missing key stays null.
 * writeToParcel and the Parcel constructor must list the fields in the same order. desc is carried
 * by none of these paths; it is built from Brand.displayName() when the object is created and is
 * used only by conversationDigest.
 */
package io.rong.imkit.message

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import cn.rongcloud.common.util.Brand
import cn.rongcloud.common.util.log.SLog

import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

@MessageTag(value = "SK:RedPacketMsg", flag = 3)
class RedPacketMessage : MessageContent, Parcelable {
    //红包口令码
    var redPacketCode: String? = null
    /**
     * Label text made of the brand display name plus a fixed suffix. It is never encoded or
     * parcelled, so every instance starts with this value.
     */
    var desc = Brand.displayName() + "红包";
    var coverId: String? = null
    var msgCoverImage: String? = null
    var packetCoverImage: String? = null
    var type: Int? = null
    var receiverId: String? = null
    var num: Int? = null
    var wishes: String? = null

    /**
     * A null parcel leaves every field null.
     */
    internal constructor(parcel: Parcel?) : super() {
        parcel?.apply {
            // Read back in the same order as writeToParcel writes
            redPacketCode = ParcelUtils.readFromParcel(parcel)
            wishes = ParcelUtils.readFromParcel(parcel)
            msgCoverImage = ParcelUtils.readFromParcel(parcel)
            packetCoverImage = ParcelUtils.readFromParcel(parcel)
            coverId = ParcelUtils.readFromParcel(parcel)
            type = ParcelUtils.readIntFromParcel(parcel)
            receiverId = ParcelUtils.readFromParcel(parcel)
            num = ParcelUtils.readIntFromParcel(parcel)
        }
    }

    /**
     * The map uses the same keys as the JSON. The string fields use a plain cast, so a non-String
     * value throws ClassCastException. type and num use a safe cast, so a value that is not an
     * Int, such as a Long or Double, becomes null.
     */
    internal constructor(map: Map<String, Any>) {
        redPacketCode = map["redPacketCode"] as String?
        wishes = map["wishes"] as String?
        msgCoverImage = map["msgCoverImage"] as String?
        packetCoverImage = map["packetCoverImage"] as String?
        coverId = map["coverId"] as String?
        type = map["type"] as? Int
        receiverId = map["receiverId"] as String?
        num = map["num"] as? Int
    }

    /**
     * Null data leaves every field null. A JSONException stops parsing, and fields read before it
     * keep their values.
     */
    internal constructor(data: ByteArray?) {
        if (data == null) return
        try {
            val jsonStr = data.decodeToString()
            val jsonObj = JSONObject(jsonStr)
            if (jsonObj.has("redPacketCode")) {
                redPacketCode = jsonObj.optString("redPacketCode")
            }
            if (jsonObj.has("wishes")) {
                wishes = jsonObj.optString("wishes")
            }
            if (jsonObj.has("msgCoverImage")) {
                msgCoverImage = jsonObj.optString("msgCoverImage")
            }
            if (jsonObj.has("packetCoverImage")) {
                packetCoverImage = jsonObj.optString("packetCoverImage")
            }
            if (jsonObj.has("type")) {
                // optInt converts numeric strings, so "5" gives 5; a value that cannot be
                // converted gives 0 rather than null.
                type = jsonObj.optInt("type")
            }
            if (jsonObj.has("receiverId")) {
                receiverId = jsonObj.optString("receiverId")
            }
            if (jsonObj.has("num")) {
                num = jsonObj.optInt("num")
            }
            if (jsonObj.has("coverId")) {
                coverId = jsonObj.optString("coverId")
            }
        } catch (e: JSONException) {
            e.message?.run {
                Log.e("JSONException", this)
            }
        }
    }

    /**
     * Push text is a fixed bracketed tag followed by the wishes, or the tag alone when wishes is
     * null.
     */
    fun pushDigest(): String {
        return wishes?.let { "[红包]${it}" } ?: "[红包]"
    }


    /**
     * Like pushDigest, but the bracket holds desc, so the text follows Brand.displayName().
     */
    fun conversationDigest(): String {
        return wishes?.let {
            "[${desc}]${it}"
        } ?: "[${desc}]"
    }

    /**
     * Each null field is left out, which matches the has() checks in the ByteArray constructor, so
     * a round trip keeps absent fields null.
     */
    override fun encode(): ByteArray {
        return try {
            val jsonObj = JSONObject()
            redPacketCode?.apply {
                jsonObj.put("redPacketCode", this)
            }
            wishes?.apply {
                jsonObj.put("wishes", this)
            }
            msgCoverImage?.apply {
                jsonObj.put("msgCoverImage", this)
            }

            packetCoverImage?.apply {
                jsonObj.put("packetCoverImage", this)
            }
            coverId?.apply {
                jsonObj.put("coverId", this)
            }
            type?.apply {
                jsonObj.put("type", this)
            }
            receiverId?.apply {
                jsonObj.put("receiverId", this)
            }
            num?.apply {
                jsonObj.put("num", this)
            }
            // The output is the JSON string encoded as UTF-8, matching decodeToString in the
            // ByteArray constructor.
            jsonObj.toString().toByteArray(Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            SLog.e("Teams-Message", "RedPacketMessage", "UnsupportedEncodingException ", e)
            byteArrayOf()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // The order must stay the same as the reads in the Parcel constructor; a swap would
            // load values into the wrong fields.
            ParcelUtils.writeToParcel(dest, redPacketCode)
            ParcelUtils.writeToParcel(dest, wishes)
            ParcelUtils.writeToParcel(dest, msgCoverImage)
            ParcelUtils.writeToParcel(dest, packetCoverImage)
            ParcelUtils.writeToParcel(dest, coverId)
            // type and num are written as nullable Ints and read back with readIntFromParcel.
            ParcelUtils.writeToParcel(dest, type)
            ParcelUtils.writeToParcel(dest, receiverId)
            ParcelUtils.writeToParcel(dest, num)
        }
    }

    companion object CREATOR : Parcelable.Creator<RedPacketMessage> {
        override fun createFromParcel(parcel: Parcel): RedPacketMessage {
            return RedPacketMessage(parcel)
        }

        override fun newArray(size: Int): Array<RedPacketMessage?> {
            return arrayOfNulls(size)
        }
    }
}
