/*
 * Static wrappers around each ContentResolver query, insert, update and delete overload. Each one
 * writes a labelled line to the file log through PrivacyProxyUtil, then forwards the same
 * arguments to the resolver it was given and returns that result. A null resolver skips the call
 * and yields null, so the update and delete wrappers return Int? instead of Int. uriToLog turns
 * the target URI into a short category label for the log.
 */
package com.yl.lib.privacy_proxy

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import com.yl.lib.sentry.hook.util.PrivacyProxyUtil

/**
 *  Description: ContentResolver方法调用拦截，记录访问的服务后转发给原 ContentResolver
 */
open class PrivacyProxyResolver {

    object Proxy {
        @JvmStatic
        fun query(
            contentResolver: ContentResolver?,
            uri: Uri,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String?>?,
            sortOrder: String?,
        ): Cursor? {
            PrivacyProxyUtil.Util.doFilePrinter("query", "查询服务: ${uriToLog(uri)}")
            // Logging happens before the call, so a query that throws is still recorded.
            return contentResolver?.query(uri, projection, selection, selectionArgs, sortOrder)
        }

        @JvmStatic
        fun query(
            contentResolver: ContentResolver?,
            uri: Uri,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String?>?,
            sortOrder: String?,
            cancellationSignal: CancellationSignal?,
        ): Cursor? {
            PrivacyProxyUtil.Util.doFilePrinter("query", "查询服务: ${uriToLog(uri)}")
            return contentResolver?.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder,
                cancellationSignal
            )
        }

        /**
         * This is the Bundle-based overload: any selection and sort order travel inside queryArgs
         * and are forwarded untouched.
         */
        @JvmStatic
        fun query(
            contentResolver: ContentResolver?,
            uri: Uri,
            projection: Array<String?>?,
            queryArgs: Bundle?,
            cancellationSignal: CancellationSignal?,
        ): Cursor? {
            PrivacyProxyUtil.Util.doFilePrinter("query", "查询服务: ${uriToLog(uri)}")
            return contentResolver?.query(uri, projection, queryArgs, cancellationSignal)
        }

        @JvmStatic
        fun insert(contentResolver: ContentResolver?, url: Uri, values: ContentValues?): Uri? {
            PrivacyProxyUtil.Util.doFilePrinter("insert", "增加服务: ${uriToLog(url)}")
            return contentResolver?.insert(url, values)
        }

        @JvmStatic
        fun insert(
            contentResolver: ContentResolver?,
            url: Uri,
            values: ContentValues?,
            extras: Bundle?,
        ): Uri? {
            PrivacyProxyUtil.Util.doFilePrinter("insert", "增加服务: ${uriToLog(url)}")
            return contentResolver?.insert(url, values, extras)
        }

        /**
         * Returns the row count from the resolver, or null when contentResolver is null, never a
         * default of 0.
         */
        @JvmStatic
        fun update(
            contentResolver: ContentResolver?,
            uri: Uri,
            values: ContentValues?,
            where: String?,
            selectionArgs: Array<String?>?,
        ): Int? {
            PrivacyProxyUtil.Util.doFilePrinter("update", "更新服务: ${uriToLog(uri)}")
            return contentResolver?.update(uri, values, where, selectionArgs)
        }

        @JvmStatic
        fun update(
            contentResolver: ContentResolver?,
            uri: Uri,
            values: ContentValues?,
            extras: Bundle?,
        ): Int? {
            PrivacyProxyUtil.Util.doFilePrinter("update", "更新服务: ${uriToLog(uri)}")
            return contentResolver?.update(uri, values, extras)
        }

        @JvmStatic
        fun delete(
            contentResolver: ContentResolver?,
            url: Uri,
            where: String?,
            selectionArgs: Array<String?>?,
        ): Int? {
            PrivacyProxyUtil.Util.doFilePrinter("delete", "删除服务: ${uriToLog(url)}")
            return contentResolver?.delete(url, where, selectionArgs)
        }

        @JvmStatic
        fun delete(contentResolver: ContentResolver?, url: Uri, extras: Bundle?): Int? {
            PrivacyProxyUtil.Util.doFilePrinter("delete", "删除服务: ${uriToLog(url)}")
            return contentResolver?.delete(url, extras)
        }

        private fun uriToLog(url: Uri?): String {
            if (url == null) return ""
            // Matching is case-sensitive, so a URI spelled with Contact falls through to the later
            // checks.
            if (url.toString().contains("contact")) {
                return "联系人"
            } else if (url.toString().contains("calendar")) {
                return "日历"
            } else if (url.toString().contains("calls")) {
                return "通话"
            } else if (url.toString().contains("sms")) {
                return "短信"
            }
            return url.toString()
        }


    }

}
