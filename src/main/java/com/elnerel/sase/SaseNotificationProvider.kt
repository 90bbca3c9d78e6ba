package com.elnerel.sase

import android.app.Notification
import android.content.Context

/**
 * Supplies the notification the tunnel service shows while it runs in the foreground. The host app
 * registers its class with SaseManager.setNotificationProvider; the service creates it by its
 * public no-argument constructor, in the service's process.
 */
interface SaseNotificationProvider {
    /**
     * @param context   the tunnel service
     * @param channelId the notification channel the SDK created for it
     */
    fun createNotification(context: Context, channelId: String): Notification
}
