/*
 * Holds a mention type and the user ids it applies to, and flattens both into an Android Parcel as
 * an int followed by a string list.
 */
package io.rong.imkit.model

import android.os.Parcel
import android.os.Parcelable

data class AutoReplyMentionedInfo(var type: Int = 0, var userIdList: List<String> = mutableListOf()) :
    Parcelable {

    /**
     * Reads type through the primary constructor first, then fills a fresh list from the parcel,
     * matching the write order.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        val userIdListStr = mutableListOf<String>()
        parcel.readStringList(userIdListStr)
        userIdList = userIdListStr
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeStringList(userIdList)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AutoReplyMentionedInfo> {
        override fun createFromParcel(parcel: Parcel): AutoReplyMentionedInfo {
            return AutoReplyMentionedInfo(parcel)
        }

        override fun newArray(size: Int): Array<AutoReplyMentionedInfo?> {
            return arrayOfNulls(size)
        }
    }
}
