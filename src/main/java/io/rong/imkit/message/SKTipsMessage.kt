/*
 * Carries a tip notice as message content tagged "SK:CommonInfoNtf": a "from" and a "to" text,
 * their highlight ranges, two user ids, an order number and type fields. encode() puts every set
 * field into one JSON object and returns its UTF-8 bytes, and the ByteArray constructor reads the
 * same keys back from those bytes. The key names in the two methods must stay identical, because a
 * key missing on decode leaves its field at the default.
 */
package io.rong.imkit.message

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import cn.rongcloud.common.util.log.SLog
import io.rong.imlib.MessageTag
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.MessageContent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

@MessageTag(flag = 1, value = "SK:CommonInfoNtf")
class SKTipsMessage : MessageContent, Parcelable {

    var fromContent: String = ""

    var toContent: String = ""

    /**
     * Decoded from a JSON array of integers; both range lists stay null until they are set or
     * decoded.
     */
    var fromHighlightRange: List<Int>? = null

    var toHighlightRange: List<Int>? = null

    var type: String? = null

    var fromUid: String? = null


    var toUid: String? = null

    /**
     * Nullable so that an unset flag is left out of the JSON rather than sent as false.
     */
    var finishFlag: Boolean? = null

    var orderNo: String? = null

    var operateType: String? = null

    /**
     * Sent as the type's integer value and mapped back with ConversationType.setValue when
     * decoded.
     */
    var conversationType: ConversationType? = null


    /**
     * Null fields are skipped, so the decoder finds no key for them; if the encoding throws, an
     * empty array is returned instead.
     */
    override fun encode(): ByteArray {
        try {
            val data = JSONObject()
            if (conversationType != null) {
                data.put("conversationType", conversationType!!.value)
            }
            if (fromContent != null) {
                data.put("fromContent", fromContent)
            }

            if (toContent != null) {
                data.put("toContent", toContent)
            }

            if (fromHighlightRange != null) {
                data.put("fromHighlightRange", JSONArray(fromHighlightRange))
            }

            if (toHighlightRange != null) {
                data.put("toHighlightRange", JSONArray(toHighlightRange))
            }

            if (type != null) {
                data.put("type", type)
            }

            if (fromUid != null) {
                data.put("fromUid", fromUid)
            }

            if (toUid != null) {
                data.put("toUid", toUid)
            }

            if (finishFlag != null) {
                data.put("finishFlag", finishFlag!!)
            }

            if (orderNo != null) {
                data.put("orderNo", orderNo)
            }

            if (operateType != null) {
                data.put("operateType", operateType)
            }
            return data.toString().toByteArray(Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            SLog.e("Teams-Message", "RedPacketMessage", "UnsupportedEncodingException ", e)
        }
        return ByteArray(0)
    }

    constructor(parcel: Parcel)

    /**
     * A null array leaves every field at its default. Invalid JSON makes JSONObject throw; that is
     * caught and logged, and the object keeps any fields read before the failure.
     */
    constructor(data: ByteArray?) {
        if (data == null) return
        try {
            val jsonStr = data?.decodeToString()
            val jsonObject = JSONObject(jsonStr)
            if (jsonObject.has("conversationType")) {
                // optInt gives 0 when the value is not a number, and that 0 is passed to setValue.
                this.conversationType= ConversationType.setValue(jsonObject.optInt("conversationType"))
            }
            if (jsonObject.has("fromContent")) {
                fromContent = jsonObject.optString("fromContent")
            }
            if (jsonObject.has("toContent")) {
                toContent = jsonObject.optString("toContent")
            }
            // A non-integer element makes jsonArrayToList throw. For example, [2, "a"] stops
            // decoding here, so toHighlightRange, type, the uids, finishFlag, orderNo and
            // operateType all stay unset.
            if (jsonObject.has("fromHighlightRange")) {
                val list = jsonObject.optJSONArray("fromHighlightRange")
                if (list != null) this.fromHighlightRange = jsonArrayToList(list)
            }

            if (jsonObject.has("toHighlightRange")) {
                val list = jsonObject.optJSONArray("toHighlightRange")
                if (list != null) this.toHighlightRange = jsonArrayToList(list)
            }

            if (jsonObject.has("type")) {
                type = jsonObject.optString("type")
            }

            if (jsonObject.has("fromUid")) {
                fromUid = jsonObject.optString("fromUid")
            }

            if (jsonObject.has("toUid")) {
                toUid = jsonObject.optString("toUid")
            }

            if (jsonObject.has("finishFlag")) {
                // optBoolean yields false for values that are neither booleans nor the strings
                // "true" or "false".
                finishFlag = jsonObject.optBoolean("finishFlag")
            }

            if (jsonObject.has("orderNo")) {
                orderNo = jsonObject.optString("orderNo")
            }

            if (jsonObject.has("operateType")) {
                operateType = jsonObject.optString("operateType")
            }

        } catch (e: JSONException) {
            e.message?.let { Log.e("JSONException", it) }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Copies each element with getInt, which accepts numbers and numeric strings and throws
     * JSONException for anything else.
     */
    private fun jsonArrayToList(jsonArray: JSONArray): List<Int> {
        val list: MutableList<Int> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            list.add(jsonArray.getInt(i))
        }
        return list
    }


    /**
     * Named CREATOR so Android can rebuild instances from a Parcel; newArray returns an array of
     * nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<SKTipsMessage> {
        override fun createFromParcel(parcel: Parcel): SKTipsMessage {
            return SKTipsMessage(parcel)
        }

        override fun newArray(size: Int): Array<SKTipsMessage?> {
            return arrayOfNulls(size)
        }
    }
}
