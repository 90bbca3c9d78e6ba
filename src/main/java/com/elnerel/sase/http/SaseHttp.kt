/*
 * Provides the app's backend calls. Each public suspend function builds a request body or
 * signature, calls the matching ...Response function and turns its ApiResult into what callers
 * need. The config fetchers and the anonymous token share one pattern: a fresh payload that is not
 * null is stored through MMKVManager and returned, while an empty payload or a failed call falls
 * back to the last stored copy. Stored versions, keyed by employeeID, go out with those requests.
 * Feedback upload runs in a fixed order: each image becomes a temporary PNG and is uploaded, then
 * the log file is uploaded, then one diagnostic record is sent with the returned upload keys.
 */
package com.elnerel.sase.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.elnerel.sase.data.AnonyInfo
import com.elnerel.sase.data.CorpMetaResponse
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.GlobalConfig
import com.elnerel.sase.data.IdassInfoResonse
import com.elnerel.sase.data.LogFileConfig
import com.elnerel.sase.data.NacConfig
import com.elnerel.sase.data.PAV3Config
import com.elnerel.sase.data.RootCertConfig
import com.elnerel.sase.data.SaseUserInfo
import com.elnerel.sase.data.TerminalStatus
import com.elnerel.sase.data.ThirdInfoParam
import com.elnerel.sase.data.ThirdInfoReq
import com.elnerel.sase.data.ThirdInfoResonse
import com.elnerel.sase.data.ThirdLoginInfo
import com.elnerel.sase.data.UploadDiagDataReq
import com.elnerel.sase.data.UserSDKTokenReq
import com.elnerel.sase.data.UserTokenResponse
import com.elnerel.sase.tool.GSonConverter
import com.elnerel.sase.tool.MMKVManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.coroutineScope

/**
 * Holds no mutable state of its own. Caching goes through MMKVManager, keyed either by domain plus
 * corp code or by employeeID, so different users never read each other's cached config.
 */
object SaseHttp {

    private const val HEADER_DEVSN = "DevSn"
    private const val HEADER_OSTYPE = "OsType"
    private const val OS_TYPE = "android"
    /**
     * Also passed as urlPath to the signature in getAnonymousToken, so the signed path is always
     * exactly this constant.
     */
    private const val PATH_CONFIG_ANONYMOUS_TOKEN = "/innerApi/v1/spa/authServer/anonymousToken"
    private const val PATH_APP_STATUS_URI = "/innerApi/v1/spaController/terminal/ops/updateAppStatus"
    private const val PATH_CONFIG_CORPDATA = "/innerApi/v1/spa/authServer/corpMetadata"
    private const val PATH_SDK_LOGIN = "/api/agent/authserver/v1/sdk_login"
    private const val PATH_THIRD_LOGIN = "/api/agent/v1/login"
    private const val PATH_ROOT_CERT = "/api/agent/v1/rootCert"
    private const val PATH_CONFIG_BRIZOO = "/api/agent/v1/configs/brizoo"
    private const val PATH_CONFIG_ATTRIBUTE = "/api/agent/v1/attributes"
    private const val PATH_WIFI_LIST = "/api/agent/v1/nac/wifi/list"
    private const val PATH_LOG_UPLOAD_URL = "/api/agent/cts/file/get_upload_url"
    private const val PATH_LOG_DIAG = "/api/agent/cts/device/create_run_log"
    private const val PATH_IDASS_USERINFO = "/innerApi/v1/idp/userinfo"
    /**
     * accessKey is the fourth line of the signed string, and the UTF-8 bytes of secretKey are the
     * HMAC key.
     */
    private const val accessKey = "YOUR_ACCESS_KEY"
    private const val secretKey = "YOUR_SECRET_KEY"

    /**
     * Unlike the other cached fetchers, this returns the whole CorpMetaResponse rather than its
     * inner data. It caches by apiDomain plus code instead of employeeID.
     */
    suspend fun getCorpInfo(apiDomain: String, code: String): ApiResult<CorpMetaResponse> =
        coroutineScope {
            val result = getCorpInfoResponse(apiDomain, code)
            when (result) {
                is ApiResult.Success -> {
                    val corpInfo = result.data
                    // Only a response whose data is not null replaces the cached copy, so an empty
                    // reply never erases the last good metadata.
                    if (corpInfo.data != null) {
                        MMKVManager.setCorpInfo(apiDomain, code, result.data)
                        result
                    } else {
                        // For an empty reply, the stored copy is returned as a Success; with no
                        // stored copy the result is ErrorServer with an empty message.
                        var info = MMKVManager.getCorpInfo(apiDomain, code)
                        if (info == null) {
                            ApiResult.Failure(
                                code = ErrorEnum.ErrorServer.code,
                                msg = ""
                            )
                        } else {
                            ApiResult.Success(info)
                        }
                    }
                }

                is ApiResult.Failure -> {
                    // On a failed call, a cached copy hides the error; without one, the original
                    // code and message are kept.
                    val info = MMKVManager.getCorpInfo(apiDomain, code)
                    if (info == null) {
                        ApiResult.Failure(result.code, result.msg)
                    } else {
                        ApiResult.Success(info)
                    }
                }
            }
        }

    /**
     * Sends the stored brizoo version with the request. It returns only the inner GlobalConfig,
     * but the cache keeps the whole response, which is why the reads below unwrap it with ?.data.
     */
    suspend fun getBrizooInfo(userInfo: SaseUserInfo): ApiResult<GlobalConfig> =
        coroutineScope {
            val version = MMKVManager.getBrizooVersion(userInfo.employeeID)
            val result = getBrizooInfoResponse(userInfo, version)
            when (result) {
                is ApiResult.Success -> {
                    val globalConfig = result.data.data
                    if (globalConfig != null) {
                        // Stored only when the config is present, so a reply with null data leaves
                        // the previous config in place.
                        MMKVManager.setBrizooConfig(userInfo.employeeID, result.data)
                        ApiResult.Success(globalConfig)
                    } else {
                        val info = MMKVManager.getBrizooConfig(userInfo.employeeID)?.data
                        if (info == null) {
                            ApiResult.Failure(
                                code = ErrorEnum.ErrorServer.code,
                                msg = ""
                            )
                        } else {
                            ApiResult.Success(info)
                        }
                    }
                }

                is ApiResult.Failure -> {
                    // A cached config turns a failed request into a Success; the failure is
                    // returned only when nothing was stored.
                    val info = MMKVManager.getBrizooConfig(userInfo.employeeID)?.data
                    if (info == null) {
                        result
                    } else {
                        ApiResult.Success(info)
                    }
                }
            }
        }

    /**
     * The cache is keyed by employeeID only, not by attribute, so the fallback is whatever
     * attribute value was stored last for this user.
     */
    suspend fun getUserAttr(userInfo: SaseUserInfo, attribute: String): ApiResult<String> =
        coroutineScope {
            val version = MMKVManager.getUserAttrVersion(userInfo.employeeID)
            val result = getUserAttrResponse(userInfo, version, attribute)
            when (result) {
                is ApiResult.Success -> {
                    val userAttr = result.data.data
                    // isNullOrEmpty makes an empty string count as no answer. For example, data ""
                    // falls back to the cached value, and a cached "" also yields ErrorServer.
                    if (userAttr.isNullOrEmpty()) {
                        val info = MMKVManager.getUserAttr(userInfo.employeeID)?.data
                        if (info.isNullOrEmpty()) {
                            ApiResult.Failure(
                                code = ErrorEnum.ErrorServer.code,
                                msg = ""
                            )
                        } else {
                            ApiResult.Success(info)
                        }
                    } else {
                        MMKVManager.setUserAttr(userInfo.employeeID, result.data)
                        ApiResult.Success(userAttr)
                    }
                }

                is ApiResult.Failure -> {
                    val info = MMKVManager.getUserAttr(userInfo.employeeID)?.data
                    if (info.isNullOrEmpty()) {
                        result
                    } else {
                        ApiResult.Success(info)
                    }
                }
            }
        }

    /**
     * Same cache-fallback rules as getBrizooInfo. The url is passed to the request together with
     * the stored PA version.
     */
    suspend fun getPaConfig(url: String, userInfo: SaseUserInfo, attribute: String): ApiResult<PAV3Config> =
        coroutineScope {
            val version = MMKVManager.getPaVersion(userInfo.employeeID)
            val result = getPaConfigResponse(url, version, userInfo, attribute)
            when (result) {
                is ApiResult.Success -> {
                    val pav3Config = result.data.data
                    if (pav3Config != null) {
                        MMKVManager.setPaConfig(userInfo.employeeID, result.data)
                        ApiResult.Success(pav3Config)
                    } else {
                        val info = MMKVManager.getPaConfig(userInfo.employeeID)?.data
                        if (info == null) {
                            ApiResult.Failure(
                                code = ErrorEnum.ErrorServer.code,
                                msg = ""
                            )
                        } else {
                            ApiResult.Success(info)
                        }
                    }
                }

                is ApiResult.Failure -> {
                    val info = MMKVManager.getPaConfig(userInfo.employeeID)?.data
                    if (info == null) {
                        result
                    } else {
                        ApiResult.Success(info)
                    }
                }
            }
        }

    /**
     * Returns an ErrorEnum code instead of an ApiResult. It returns the Success code only when
     * every image, the log file and the final record all succeed; the first failure stops the run
     * and its code is returned.
     */
    suspend fun uploadFiles(
        userInfo: SaseUserInfo,
        uploadFile: File,
        contact: String,
        description: String,
        type: String,
        imageFiles: List<File>,
    ): Int {
        val imageFileList = mutableListOf<String>()
        // forEach is inline, so the returns inside it leave uploadFiles itself. One bad image
        // therefore ends the whole upload, and images uploaded before it stay uploaded.
        imageFiles.forEach { imageFile ->
            val pngImageFile = runCatching {
                // A thrown exception, such as an IOException from creating the temp file, and a
                // null result, from an undecodable image or a failed compress, both map to
                // ErrorParam.
                convertToPngFile(imageFile)
            }.getOrElse {
                return ErrorEnum.ErrorParam.code
            } ?: return ErrorEnum.ErrorParam.code

            // A failure code from uploadLogExt is always ErrorServer, because both of its steps
            // remap their failures to that code.
            when (val result = uploadLogExt(userInfo, pngImageFile)) {
                is ApiResult.Success -> imageFileList.add(result.data)
                is ApiResult.Failure -> {
                    // The temp PNG is removed on the failure path as well as after success;
                    // runCatching keeps an exception from delete from replacing the upload's code.
                    runCatching { pngImageFile.delete() }
                    return result.code
                }
            }

            runCatching { pngImageFile.delete() }
        }

        // The log file is uploaded as is, without conversion, and only after every image has
        // succeeded.
        val uploadId = when (val result = uploadLogExt(userInfo, uploadFile)) {
            is ApiResult.Success -> result.data
            is ApiResult.Failure -> return result.code
        }

        // imageFiles keeps the upload keys in the same order as the given image files. It is an
        // empty list when no images are given.
        val uploadDiagBody = GSonConverter.toJson(
            UploadDiagDataReq(
                contact = contact,
                description = description,
                feedback = type,
                corpCode = userInfo.corpCode,
                osType = OS_TYPE,
                devSn = userInfo.sn,
                logFile = uploadId,
                imageFiles = imageFileList,
            )
        )

        // A failure code from the final record request is passed through unchanged.
        return coroutineScope {
            when (val result = uploadFilesApiResponse(userInfo, uploadDiagBody)) {
                is ApiResult.Success -> {
                    ErrorEnum.Success.code
                }

                is ApiResult.Failure -> {
                    result.code
                }
            }
        }
    }

    /**
     * Runs two steps in order: it asks for an upload URL and key for the file's name, then sends
     * the file to that URL. The key, not the URL, is returned, and uploadFiles stores it in
     * logFile or imageFiles.
     */
    suspend fun uploadLogExt(userInfo: SaseUserInfo, uploadFile: File): ApiResult<String> {
        val extInfo: LogFileConfig = when (
            val result = getLogReportUrl(
                userInfo,
                uploadFile.name,
                userInfo.sn,
            )
        ) {
            is ApiResult.Success -> result.data
            is ApiResult.Failure -> return ApiResult.Failure(result.code, "")
        }
        // Reached only when a URL was obtained, so no upload is attempted without a valid
        // LogFileConfig.
        val result = uploadLogFile(
            url = extInfo.uploadUrl,
            imageFile = uploadFile,
        )
        if (result == ErrorEnum.Success.code) {
            return ApiResult.Success(extInfo.uploadKey)
        } else {
            return ApiResult.Failure(result, "")
        }
    }

    /**
     * Every failure becomes ErrorServer, and the original code and message survive only inside
     * msg. For example, code 401 with msg "expired" becomes msg "401 expired".
     */
    suspend fun getLogReportUrl(
        userInfo: SaseUserInfo,
        fileName: String,
        devSn: String,
    ): ApiResult<LogFileConfig> =
        coroutineScope {
            when (val result = getLogReportUrlResponse(userInfo, fileName, devSn)) {
                is ApiResult.Success -> {
                    val extInfo = result.data.data
                    if (extInfo == null) {
                        ApiResult.Failure(ErrorEnum.ErrorServer.code, "")
                    } else {
                        ApiResult.Success(extInfo)
                    }
                }
                is ApiResult.Failure -> {
                    ApiResult.Failure(
                        ErrorEnum.ErrorServer.code,
                        "${result.code} ${result.msg}"
                    )
                }
            }
        }

    /**
     * Reduces the upload response to an Int: any failure becomes ErrorServer, and its own code and
     * message are dropped.
     */
    suspend fun uploadLogFile(url: String, imageFile: File): Int =
        coroutineScope {
            when (uploadLogFileApiResponse(url, imageFile)) {
                is ApiResult.Success -> {
                    ErrorEnum.Success.code
                }
                is ApiResult.Failure -> {
                    ErrorEnum.ErrorServer.code
                }
            }
        }

    /**
     * Re-encodes any image that BitmapFactory can decode as a PNG in the default temp directory.
     * It returns null when decoding or compressing fails, and the caller owns the returned file
     * and has to delete it.
     */
    private fun convertToPngFile(sourceFile: File): File? {
        // decodeFile gives null for unreadable or non-image files, so no temp file is created for
        // them.
        val sourceBitmap = BitmapFactory.decodeFile(sourceFile.absolutePath) ?: return null
        // Created before the try, so an IOException here reaches the caller directly and leaves no
        // file to clean up.
        val pngFile = File.createTempFile(
            "feedback_png_",
            ".png",
        )

        return try {
            FileOutputStream(pngFile).use { outputStream ->
                val success = sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                // When compress reports failure, the partly written file is deleted and the use
                // block yields null.
                if (!success) {
                    pngFile.delete()
                    null
                } else {
                    outputStream.flush()
                    pngFile
                }
            }
        } catch (_: Exception) {
            pngFile.delete()
            null
        } finally {
            // Runs on every path, including success, because only the written file is returned and
            // the bitmap is no longer needed.
            sourceBitmap.recycle()
        }
    }

    /**
     * Has no cache: a null status becomes ErrorServer, and failures pass through unchanged.
     */
    suspend fun uploadAppStatus(userInfo: SaseUserInfo, body: String): ApiResult<TerminalStatus> =
        coroutineScope {
            when (val result = uploadAppStatusApiResponse(userInfo, body)) {
                is ApiResult.Success -> {
                    val status = result.data.data
                    if (status == null) {
                        ApiResult.Failure(ErrorEnum.ErrorServer.code, "")
                    } else {
                        ApiResult.Success(status)
                    }
                }
                is ApiResult.Failure -> result
            }
        }

    /**
     * uuid is used twice, as devSN in the JSON body and as a separate argument to
     * loginWithUserInfoResponse. The result is returned without caching.
     */
    suspend fun loginWithUserInfo(apiDomain: String, corpCode: String, token: String, uuid: String): ApiResult<UserTokenResponse> {
        val body = GSonConverter.toJson(
            UserSDKTokenReq(
                corpCode = corpCode,
                token = token,
                devSN = uuid,
            )
        )

        return coroutineScope {
            loginWithUserInfoResponse(apiDomain, uuid, body)
        }
    }

    /**
     * Maps sourceID, authID and thirdInfo from ThirdInfoParam onto sourceId, authId and
     * otherLoginInfo in ThirdLoginInfo. The reply is returned as is.
     */
    suspend fun loginWithThirdInfo(thirdInfoParam: ThirdInfoParam, uuid: String): ApiResult<ThirdInfoResonse> {
        val body = GSonConverter.toJson(
            ThirdInfoReq(
                corpCode = thirdInfoParam.corpCode,
                thirdLoginInfo = ThirdLoginInfo(
                    sourceId = thirdInfoParam.sourceID,
                    authId = thirdInfoParam.authID,
                    otherLoginInfo = thirdInfoParam.thirdInfo,
                )
            )
        )

        return coroutineScope {
            loginWithThirdInfoResponse(thirdInfoParam, uuid, body)
        }
    }

    /**
     * The argument order changes here: uuid goes before the token in the call below.
     */
    suspend fun requeryIdassInfo(idassHost: String, iadssToken: String, uuid: String): ApiResult<IdassInfoResonse> {
        return coroutineScope {
            requeryIdassInfoResponse(idassHost, uuid, iadssToken)
        }
    }

    private fun format(format: String, vararg args: Any?): String {
        // Locale.US keeps the output independent of the device locale, which matters because the
        // result is signed.
        return String.format(Locale.US, format, *args)
    }

    // Signs the request line, access key and date with HMAC-SHA256 and returns it Base64 encoded.
    private fun getAuthenticationWithMethod(
        method: String,
        urlPath: String,
        canonicalQuery: String,
        date: String
    ): String {
        // For "post", the anonymous-token path and an empty query, the string is the method, the
        // path, an empty line, the access key and the date, each followed by a newline, including
        // one after the date. Any change in case or spacing changes the signature.
        val fmt = format(
            "%s\n%s\n%s\n%s\n%s\n",
            method,
            urlPath,
            canonicalQuery,
            accessKey,
            date,
        )

        val mac = Mac.getInstance("HmacSHA256")
        val key = SecretKeySpec(secretKey.toByteArray(), "HmacSHA256")
        mac.init(key)

        val blockDigest = mac.doFinal(fmt.toByteArray())
        // A 32-byte HMAC-SHA256 digest encodes to 44 Base64 characters; NO_WRAP keeps them on one
        // line with no trailing newline.
        return Base64.encodeToString(blockDigest, Base64.NO_WRAP)
    }

    suspend fun getAnonymousToken(apiDomain: String, corpCode: String, uuid: String): ApiResult<String> {
        // Produces a date such as "Mon, 01 Jan ... GMT" in GMT. Locale.US keeps day and month
        // names in English whatever the device language.
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        val date = formatter.format(Date())
        // The date is computed once and used both in the signature and in the request below, so
        // the two always match.
        val authorization = getAuthenticationWithMethod("post", PATH_CONFIG_ANONYMOUS_TOKEN, "", date)
        val bodyString = GSonConverter.toJson(
            AnonyInfo(
                corpCode,
                "android",
                uuid
            )
        )
        return coroutineScope {
            when (val anonymousToken = getAnonymousTokenResponse(apiDomain, authorization, date, bodyString)) {
                is ApiResult.Success -> {
                    var token = anonymousToken.data.data
                    // A blank fresh token falls back to the token cached for this apiDomain and
                    // corpCode.
                    if (token.isNullOrBlank()) {
                        token = MMKVManager.getAnonymousToken(apiDomain, corpCode)?.data
                    }

                    if (token.isNullOrBlank()) {
                        ApiResult.Failure(ErrorEnum.ErrorServer.code, "Get anonymous token error")
                    } else {
                        // This re-checks the fresh response rather than token, so a value that
                        // came from the cache is never written back and a blank reply never
                        // overwrites the stored token.
                        if (!anonymousToken.data.data.isNullOrBlank()) {
                            MMKVManager.setAnonymousToken(apiDomain, corpCode, anonymousToken.data)
                        }
                        ApiResult.Success(token)
                    }
                }

                is ApiResult.Failure -> {
                    // If the request fails, a cached non-blank token is still returned as a
                    // Success; otherwise the original failure is returned.
                    var token = MMKVManager.getAnonymousToken(apiDomain, corpCode)?.data
                    if (token.isNullOrBlank()) {
                        anonymousToken
                    } else {
                        ApiResult.Success(token)
                    }
                }
            }
        }
    }

    suspend fun getWifiList(userInfo: SaseUserInfo): ApiResult<NacConfig> {
        // The version is read before the request, so it reflects what was stored before this call.
        val version = MMKVManager.getNacConfigVersion(userInfo.employeeID)
        return coroutineScope {
            when (val result = getWifiListResponse(userInfo, version)) {
                is ApiResult.Success -> {
                    val nacConfig = result.data.data
                    if (nacConfig != null) {
                        MMKVManager.setNacConfig(userInfo.employeeID, result.data)
                        ApiResult.Success(nacConfig)
                    } else {
                        val info = MMKVManager.getNacConfig(userInfo.employeeID)?.data
                        if (info == null) {
                            ApiResult.Failure(
                                code = ErrorEnum.ErrorServer.code,
                                msg = ""
                            )
                        } else {
                            ApiResult.Success(info)
                        }
                    }
                }

                is ApiResult.Failure -> {
                    val info = MMKVManager.getNacConfig(userInfo.employeeID)?.data
                    if (info == null) {
                        result
                    } else {
                        ApiResult.Success(info)
                    }
                }
            }
        }
    }

    /**
     * Uses the same cache-fallback rules for root certificates; the local named nacConfig holds a
     * RootCertConfig.
     */
    suspend fun getRootCert(userInfo: SaseUserInfo): ApiResult<RootCertConfig> {
        val version = MMKVManager.getRootCertVersion(userInfo.employeeID)
        return coroutineScope {
            when (val result = getRootCertResponse(userInfo, version)) {
                is ApiResult.Success -> {
                    val nacConfig = result.data.data
                    if (nacConfig != null) {
                        MMKVManager.setRootCertConfig(userInfo.employeeID, result.data)
                        ApiResult.Success(nacConfig)
                    } else {
                        val info = MMKVManager.getRootCertConfig(userInfo.employeeID)?.data
                        if (info == null) {
                            ApiResult.Failure(
                                code = ErrorEnum.ErrorServer.code,
                                msg = ""
                            )
                        } else {
                            ApiResult.Success(info)
                        }
                    }
                }

                is ApiResult.Failure -> {
                    val info = MMKVManager.getRootCertConfig(userInfo.employeeID)?.data
                    if (info == null) {
                        result
                    } else {
                        ApiResult.Success(info)
                    }
                }
            }
        }
    }
}
