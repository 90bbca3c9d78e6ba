/*
 * Bundles contact details, description and feedback text, corp code, OS type, device serial, a log
 * file string and image file strings into one JSON request body, with keys taken from the
 * SerializedName annotations.
 */
package com.elnerel.sase.data

import com.google.gson.annotations.SerializedName

data class UploadDiagDataReq(
    @SerializedName("contact")
    val contact: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("feedback")
    val feedback: String,
    @SerializedName("corp_code")
    val corpCode: String,
    @SerializedName("os_type")
    val osType: String,
    @SerializedName("dev_sn")
    val devSn: String,
    @SerializedName("log_file")
    val logFile: String,
    @SerializedName("image_files")
    val imageFiles: List<String>
)
