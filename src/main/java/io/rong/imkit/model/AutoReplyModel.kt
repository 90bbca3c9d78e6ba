/*
 * Describes one auto-reply entry (its content, object name, on/off and tip flags, optional mention
 * info and whether it can be edited) and carries it across Android Parcels.
 */
package io.rong.imkit.model

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class AutoReplyModel(
    var id: Int = UUID.randomUUID().hashCode(),
    var content: String? = null,
    var objectName: String? = null,
    var openFlag: Boolean = false,
    var tipFlag: Boolean = false,
    var mentionedInfo: AutoReplyMentionedInfo? = null,
    var isEditable: Boolean = true
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them: an int, two strings, two flag
     * bytes, the nested info, then the last flag byte. Any nonzero byte counts as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(AutoReplyMentionedInfo::class.java.classLoader),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(content)
        parcel.writeString(objectName)
        parcel.writeByte(if (openFlag) 1 else 0)
        parcel.writeByte(if (tipFlag) 1 else 0)
        // The nested info is written through its own writeToParcel, and a null value reads back as
        // null.
        parcel.writeParcelable(mentionedInfo, flags)
        parcel.writeByte(if (isEditable) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AutoReplyModel> {
        override fun createFromParcel(parcel: Parcel): AutoReplyModel {
            return AutoReplyModel(parcel)
        }

        override fun newArray(size: Int): Array<AutoReplyModel?> {
            return arrayOfNulls(size)
        }
    }
}
