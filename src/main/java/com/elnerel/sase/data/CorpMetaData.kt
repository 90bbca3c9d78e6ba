/*
 * Holds a corporate configuration record that Gson fills from the JSON keys named in each
 * SerializedName annotation, with every field given a default of an empty string, an empty list,
 * zero or false. It also implements Parcelable by hand. writeToParcel and the Parcel constructor
 * must visit the fields in exactly the same order. Each nested list travels as an int count
 * followed by each element's own parcel form, and the boolean travels as an int.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CorpMetaData(
    @SerializedName("anonymous_address_list")
    val anonymousAddressList: List<AnonymousAddress> = listOf(),
    @SerializedName("appId")
    val appId: String = "",
    @SerializedName("authAddr")
    val authAddr: String = "",
    @SerializedName("authDn")
    val authDn: String = "",
    @SerializedName("authInterval")
    val authInterval: Int = 0,
    @SerializedName("authToken")
    val authToken: String = "",
    @SerializedName("authUrl")
    val authUrl: String = "",
    @SerializedName("corpCode")
    val corpCode: String = "",
    @SerializedName("getConfigInterval")
    val getConfigInterval: Int = 0,
    @SerializedName("idenSourceList")
    val idenSourceList: List<IdenSource> = listOf(),
    @SerializedName("idpDomain")
    val idpDomain: String = "",
    @SerializedName("idpType")
    val idpType: String = "",
    @SerializedName("isMultiSource")
    val isMultiSource: Boolean = false,
    @SerializedName("proxyServer")
    val proxyServer: List<String> = listOf(),
    @SerializedName("sourceName")
    val sourceName: String = "",
    @SerializedName("sourceSelectUrl")
    val sourceSelectUrl: String = "",
    @SerializedName("spDomain")
    val spDomain: String = "",
    @SerializedName("uploadInterval")
    val uploadInterval: Int = 0
): Parcelable {

    /**
     * Anonymous mode needs at least one anonymous address and at least one proxy server, so an
     * empty list on either side returns false.
     */
    fun enableAnonymous(): Boolean = anonymousAddressList.isNotEmpty() && proxyServer.isNotEmpty()

    /**
     * Reads fields in the order writeToParcel writes them. Any change on one side must be mirrored
     * on the other, or every later field reads the wrong bytes. The !! calls throw if a string
     * slot holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.let { parcel ->
            val num = parcel.readInt()
            val list = ArrayList<AnonymousAddress>(num)
            // For example, a count of 2 reads two AnonymousAddress records back to back before
            // appId is read. A count of 0 reads none and leaves an empty list.
            repeat(num) {
                list.add(AnonymousAddress.CREATOR.createFromParcel(parcel))
            }
            list
        },
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.let { parcel ->
            val num = parcel.readInt()
            val list = ArrayList<IdenSource>(num)
            repeat(num) {
                list.add(IdenSource.CREATOR.createFromParcel(parcel))
            }
            list
        },
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.createStringArrayList()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size goes first so the constructor knows how many elements to read. An empty list
        // writes only 0.
        parcel.writeInt(anonymousAddressList.size)
        anonymousAddressList.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(appId)
        parcel.writeString(authAddr)
        parcel.writeString(authDn)
        parcel.writeInt(authInterval)
        parcel.writeString(authToken)
        parcel.writeString(authUrl)
        parcel.writeString(corpCode)
        parcel.writeInt(getConfigInterval)
        parcel.writeInt(idenSourceList.size)
        idenSourceList.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(idpDomain)
        parcel.writeString(idpType)
        // Written as 1 or 0 to be read back with the nonzero check in the constructor.
        parcel.writeInt(if (isMultiSource) 1 else 0)
        parcel.writeStringList(proxyServer)
        parcel.writeString(sourceName)
        parcel.writeString(sourceSelectUrl)
        parcel.writeString(spDomain)
        parcel.writeInt(uploadInterval)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<CorpMetaData> {
            override fun createFromParcel(parcel: Parcel): CorpMetaData {
                return CorpMetaData(parcel)
            }

            override fun newArray(size: Int): Array<CorpMetaData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
