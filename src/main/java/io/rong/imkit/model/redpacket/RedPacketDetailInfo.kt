/*
 * Holds the server's reply about one red packet: expiry time, result subCode, grabbed amount and
 * token. Gson fills it through the SerializedName keys, and it passes between Android components
 * as a Parcelable. Each is* property compares subCode with one PayErrorCode value, so at most one
 * of them is true. The parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package io.rong.imkit.model.redpacket

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RedPacketDetailInfo : Parcelable {
    @SerializedName("expireTime")
    var expireTime: Long? = null

    /**
     * Defaults to 0, which is NO_ERROR's code, so every is* check stays false until a value is
     * set.
     */
    @SerializedName("subCode")
    var subCode: Int = 0

    @SerializedName("grabAmount")
    var grabAmount: String? = null

    @SerializedName("token")
    var token: String? = null

    constructor(parcel: Parcel) {
        // A null expireTime is written as 0L, so after a round trip it comes back as 0 rather than
        // null.
        expireTime = parcel.readLong()
        subCode = parcel.readInt()
        grabAmount = parcel.readString()
        token = parcel.readString()
    }

    constructor()

    val isOpened: Boolean
        get() = subCode == PayErrorCode.RED_PACKET_ALREADY_CLAIMED.code

    val isOutOfDate: Boolean
        get() = subCode == PayErrorCode.RED_PACKET_EXPIRED.code

    val isNoMore: Boolean
        get() = subCode == PayErrorCode.RED_PACKET_USED_UP.code

    val isOutOfTargetUserCount: Boolean
        get() = subCode == PayErrorCode.USER_OUT_OF_TARGET_USER_RED_PACKET_COUNT.code

    val isOutOfCount: Boolean
        get() = subCode == PayErrorCode.USER_OUT_OF_RED_PACKET_COUNT.code

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Always write a long so the reading side stays aligned
        parcel.writeLong(expireTime ?: 0L)
        parcel.writeInt(subCode)
        parcel.writeString(grabAmount)
        parcel.writeString(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RedPacketDetailInfo> {
        override fun createFromParcel(parcel: Parcel): RedPacketDetailInfo {
            return RedPacketDetailInfo(
                parcel
            )
        }

        override fun newArray(size: Int): Array<RedPacketDetailInfo?> {
            return arrayOfNulls<RedPacketDetailInfo?>(
                size
            )
        }
    }
}
