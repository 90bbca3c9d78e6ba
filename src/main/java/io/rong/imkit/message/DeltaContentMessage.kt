/*
 * Rich-text message content that pairs a Delta document with a plain-text digest. encode copies
 * the Delta's own JSON keys to the top level of one object, next to digest, extra and
 * mentionedInfo. The ByteArray constructor reverses this: it hands the whole payload to DeltaJson
 * and reads the other keys out of it. The Parcel form carries only the delta JSON, digest and
 * extra, in a fixed order that the Parcel constructor reads back in the same sequence.
 */
package io.rong.imkit.message

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import cn.rongcloud.common.util.log.SLog

import io.rong.common.ParcelUtils
import io.rong.imkit.delta.Delta
import io.rong.imkit.delta.mapper.DeltaJson
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

@MessageTag(value = "SK:RichTextMsg", flag = 3)
class DeltaContentMessage : MessageContent, Parcelable {

    /**
     * Plain-text summary; it is the only value getSearchableWord exposes to search.
     */
    var digest: String = ""
    var delta: Delta? = null

    /**
     * Null data leaves delta null and digest empty. A JSONException stops parsing at the failing
     * step, so fields set before it keep their values.
     */
    internal constructor(data: ByteArray?) : super() {
        try {
            if (data == null) return
            val deltaJson = data.decodeToString()
            // The whole payload, including the digest, extra and mentionedInfo keys, is given to
            // DeltaJson, because encode stores the Delta fields at the top level.
            this.delta = DeltaJson.fromJson(deltaJson)
            val jsonObj = JSONObject(deltaJson)
            val digest = if (jsonObj.has("digest")) jsonObj.optString("digest") else ""
            this.digest = digest


            if (jsonObj.has("extra")) {
                setExtra(jsonObj.optString("extra"))
            }
            if (jsonObj.has("mentionedInfo")) {
                // getJSONObject throws if mentionedInfo is not an object, which ends up in the
                // catch below.
                mentionedInfo = parseJsonToMentionInfo(jsonObj.getJSONObject("mentionedInfo"))
            }
        } catch (e: JSONException) {
            e.message?.let { Log.e("JSONException", it) }
        }
    }

    /**
     * Reads delta JSON, digest and extra in the order writeToParcel writes them.
     */
    internal constructor(parcel: Parcel?) : super() {
        parcel?.let {
            this.delta = DeltaJson.fromJson(ParcelUtils.readFromParcel(it))
            this.digest = ParcelUtils.readFromParcel(it)
            setExtra(ParcelUtils.readFromParcel(it))
        }
    }

    override fun encode(): ByteArray {
        return try {
            val jsonObj = JSONObject()
            delta?.run {
                val deltaJson = JSONObject(DeltaJson.toJson(this))
                // Each top-level Delta key is copied across; a Delta key named digest or extra is
                // overwritten by the puts that follow.
                for (key in deltaJson.keys()) {
                    val value = deltaJson[key]
                    jsonObj.put(key, value)
                }
            }
            if (digest != null) {
                jsonObj.put("digest", digest)
            }
            if (extra != null) {
                jsonObj.put("extra", extra)
            }
            // If jsonMentionInfo is null, org.json's put removes the key, so the output has no
            // mentionedInfo.
            jsonObj.put("mentionedInfo", this.jsonMentionInfo)
            jsonObj.toString().toByteArray(Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            SLog.e("Teams-Message", "DeltaMessage", "UnsupportedEncodingException ", e)
            byteArrayOf()
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            ParcelUtils.writeToParcel(this, DeltaJson.toJson(delta))
            ParcelUtils.writeToParcel(this, digest)
            ParcelUtils.writeToParcel(this, extra)
        }
    }

    /**
     * Search matches only the digest text, not the content of the Delta.
     */
    override fun getSearchableWord(): MutableList<String> {
        val word: MutableList<String> = ArrayList()
        word.add(digest)
        return word
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeltaContentMessage> {
        override fun createFromParcel(parcel: Parcel): DeltaContentMessage {
            return DeltaContentMessage(parcel)
        }

        override fun newArray(size: Int): Array<DeltaContentMessage?> {
            return arrayOfNulls(size)
        }
    }

}
