/*
 * Collects small extension helpers for Context, Intent, String and byte arrays. The broadcast
 * helpers build actions from the package name and call setPackage, so stopVPNService,
 * stopProxyService and sendSaseError reach only receivers inside this app. registerSaseBroadcast
 * listens on the same tunnel action that sendSaseError uses, and getSaseError reads the error code
 * back out. The other helpers check the current process, decode URLs, zip a folder, hash strings
 * and check address strings.
 */
package com.elnerel.sase.tool

import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process
import com.elnerel.sase.data.ErrorEnum
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal fun Context.isMainProcess(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28 and above the process name is read directly, and any name other than the
        // package name counts as not main.
        return packageName == Application.getProcessName()
    }

    // For lower SDK levels, try to use ActivityManager as a fallback
    try {
        val currentPid = Process.myPid()
        // A missing ActivityManager or any exception returns true, so unknown cases are treated as
        // the main process.
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return true // Default to true if we can't determine

        val processes = activityManager.runningAppProcesses
        val currentProcess = processes?.find { it.pid == currentPid }
        // If the pid is not in the list, the null name does not equal packageName, so the result
        // is false.
        return currentProcess?.processName == packageName
    } catch (e: Exception) {
        // If anything goes wrong, default to true as a safe fallback
        return true
    }
}

internal fun Context.stopVPNService() {
    val closeIntent = Intent()
        .setAction(packageName + ".SASE_VPN_CLOSE")
        .setPackage(packageName)
    sendBroadcast(closeIntent)
}

internal fun Context.stopProxyService() {
    val closeIntent = Intent()
        .setAction(packageName + ".SASE_PROXY_CLOSE")
        .setPackage(packageName)
    sendBroadcast(closeIntent)
}

internal fun broadcastReceiver(callback: (context: Context, intent: Intent) -> Unit): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            callback(context, intent)
        }
    }
}

internal fun Context.registerSaseBroadcast(broadcastReceiver: BroadcastReceiver) {
    val action = packageName + ".SASE_TUNNEL_ACTION"

    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13 (API 33) and higher: register as not exported
        registerReceiver(
            broadcastReceiver,
            IntentFilter().apply {
                addAction(action)
            },
            Context.RECEIVER_NOT_EXPORTED
        )
    } else {
        // Below Android 13
        registerReceiver(
            broadcastReceiver,
            IntentFilter().apply {
                addAction(action)
            }
        )
    }

}

internal fun Context.sendSaseError(errorEnum: ErrorEnum) {
    val intent = Intent()
        .setAction(packageName + ".SASE_TUNNEL_ACTION")
        .setPackage(packageName)
        .putExtra("errorCode", errorEnum.code)

    sendBroadcast(intent)
}

internal fun Intent.getSaseError(): ErrorEnum {
    // A missing extra falls back to ErrorUnknown's code before the lookup.
    val errorCode = this.getIntExtra("errorCode", ErrorEnum.ErrorUnknown.code)
    return ErrorEnum.fromCode(errorCode)
}

internal fun String.urlDecode(): String {
    // Malformed escapes, such as a lone %, make decode throw, so an empty result can also mean bad
    // input.
    return try {
        URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
    } catch (e: Exception) {
        ""
    }
}

internal fun zipFolder(folder: File, zipFile: File) {
    ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
        folder.walkTopDown().forEach { file ->
            if (file.isFile) {
                // Entry names are paths relative to folder, and directories get no entries, so
                // empty folders are not stored.
                val zipEntry = ZipEntry(file.relativeTo(folder).path)
                zipOut.putNextEntry(zipEntry)
                file.inputStream().use { it.copyTo(zipOut) }
                zipOut.closeEntry()
            }
        }
    }
}

@Throws(IOException::class)
internal fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }

internal fun String.formatJWT(): String {
    val prefix = "__Host-brizoo-token="
    // The prefix is added only once, so an already prefixed string is returned unchanged.
    if (!this.startsWith(prefix)) return prefix + this
    return this
}

internal fun String.md5(): String {
    // The 16-byte digest gives 32 hex characters.
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.hex()
}

internal fun String.isIPV4(): Boolean {
    val subStr = this.split("/")
    if (subStr.size > 2) {
        return false
    }
    val addr = subStr[0].split(".")
    if (addr.size != 4) return false
    for (totals in addr) {
        val num = totals.toIntOrNull()
        if (num == null || num < 0 || num > 255) return false
        // This rejects forms that parse but print differently, such as "010" or "+1".
        if (totals != "$num") return false
    }
    return true
}

internal fun String.isValidDomain(): Boolean {
    val subStr = this.split(":")
    // True only when there is no colon, e.g. "a.com" is true and "a.com:443" is false.
    return subStr.size <= 1
}

internal fun Context.getSDKLogDir():String{
    // The directory is only named here and is not created.
    return filesDir.absolutePath + "/sase_sdk"
}
