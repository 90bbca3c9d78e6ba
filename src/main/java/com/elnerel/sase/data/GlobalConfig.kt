/*
 * Holds a global configuration read from JSON by Gson through its serialized names, and lets it
 * travel between components as a Parcel. writeToParcel writes the fields in declaration order,
 * with the modules written as a count followed by one record per module. Creator reads them back
 * in exactly that order, so the two methods must change together. getPaUrl pulls the redirect URL
 * out of the module tagged "pa".
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class GlobalConfig(
    @SerializedName("bypass_domains"          ) val bypassDomains       : List<String> = emptyList(),
    @SerializedName("doh_ips"                 ) val dohIps              : List<String> = emptyList(),
    @SerializedName("module_update_interval"  ) val moduleUpdateInterval: Int            = 0,
    @SerializedName("modules"                 ) val modules             : List<Module> = emptyList(),
    @SerializedName("ia_fake_cidr"            ) val iaFakeCidr          : String                    = "",
    @SerializedName("pa_fake_cidr"            ) val paFakeCidr          : String                    = ""
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(bypassDomains)
        dest.writeStringList(dohIps)
        dest.writeInt(moduleUpdateInterval)
        // The count tells Creator how many Module records follow. For example, two modules write 2
        // and then two records.
        dest.writeInt(modules.size)
        modules.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(iaFakeCidr)
        dest.writeString(paFakeCidr)
    }

    /**
     * Returns the URL of the first module whose module field equals "pa", or null when there is no
     * such module or any link in services or netRedirectCfgV3 is null.
     */
    fun getPaUrl(): String? {
        val pa = modules.find { it.module == "pa" }
        return pa?.services?.netRedirectCfgV3?.url
    }

    class Creator : Parcelable.Creator<GlobalConfig> {
        override fun createFromParcel(parcel: Parcel): GlobalConfig {
            val bypassDomains = parcel.createStringArrayList()!!
            val dohIps = parcel.createStringArrayList()!!
            val moduleUpdateInterval = parcel.readInt()
            val moduleCount = parcel.readInt()
            // Sized up front from the count written by writeToParcel.
            val modules = ArrayList<Module>(moduleCount)
            for (i in 0 until moduleCount) {
                modules.add(parcelableCreator<Module>().createFromParcel(parcel))
            }
            // The two CIDR strings are read last, matching their position after the modules in
            // writeToParcel.
            return GlobalConfig(
                bypassDomains,
                dohIps,
                moduleUpdateInterval,
                modules,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<GlobalConfig?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GlobalConfig> = Creator()
    }
}
