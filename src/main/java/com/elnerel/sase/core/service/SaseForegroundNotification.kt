/*
 * start must run from within the service: it creates the channel on Android 8 and later, builds
 * the notification, and calls startForeground under one fixed id. The provider's class name is
 * read through MMKVManager and the provider is made by reflection, so a failure there falls back
 * to the default notification.
 */
package com.elnerel.sase.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import com.elnerel.sase.SaseNotificationProvider
import com.elnerel.sase.core.bridge.Bridge
import com.elnerel.sase.tool.MMKVManager

/**
 * Puts the tunnel service in the foreground with the host app's notification (its registered
 * SaseNotificationProvider), or with a plain "Zero Trust VPN" notification when none is
 * registered or it cannot be created.
 */
internal object SaseForegroundNotification {

    private const val CHANNEL_ID = "sase_vpn_channel"
    private const val CHANNEL_NAME = "Zero Trust VPN"
    private const val NOTIFICATION_ID = 0x5a5e

    fun start(service: Service, tag: String) {
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every start.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = providerNotification(service, tag) ?: defaultNotification(service)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // FOREGROUND_SERVICE_TYPE_MANIFEST stands for the foreground types declared for the
            // service in its manifest.
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        } else {
            service.startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun providerNotification(service: Service, tag: String): Notification? {
        val className = MMKVManager.getNotificationProviderClassName() ?: return null
        return try {
            // The class must have a public no-argument constructor and implement
            // SaseNotificationProvider. A missing class, a missing constructor or a wrong type
            // throws and lands in the catch.
            val provider = Class.forName(className).getDeclaredConstructor().newInstance() as SaseNotificationProvider
            provider.createNotification(service, CHANNEL_ID)
        } catch (e: Exception) {
            Bridge.infof(tag, "notification provider $className failed: ${e.message}")
            null
        }
    }

    private fun defaultNotification(service: Service): Notification {
        // The channel id is passed only on Android 8 and later, because older releases have no
        // channels.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(service, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(service)
        }
        // The small icon is the app's own icon, and the title is the channel name.
        return builder
            .setContentTitle(CHANNEL_NAME)
            .setSmallIcon(service.applicationInfo.icon)
            .setOngoing(true)
            .build()
    }
}
