/*
 * Runs a short foreground service that keeps the process alive while CloudTimerSender.sendNow
 * drains the cloud queue after a widget tap. start launches it and returns false when the system
 * refuses, so the caller can send inline instead. onStartCommand first makes the service
 * foreground with a minimum-importance notification, and only then posts CloudTimerSendStarter to
 * the main looper. runSend gives sendNow a completion callback that removes the notification and
 * stops the service.
 */
package com.solvalix.StudyTrack.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.solvalix.StudyTrack.R.drawable as Drawables
import com.solvalix.StudyTrack.R.string as StringRes
import i18n.LocaleHelper

/**
 * Short foreground service that keeps the process alive while the cloud queue drains after a
 * widget tap (see [CloudTimerSender.sendNow]); it stops itself once the send has finished.
 */
class CloudTimerSendService : Service() {

    companion object {
        private const val TAG = "StudyTrackWidget"
        private const val NOTIFICATION_ID = 7302
        private const val CHANNEL_ID = "cloud-send-v1"

        /** Starts the service; false when the system refuses it (the caller then sends inline). */
        fun start(context: Context): Boolean = try {
            val intent = Intent(context, CloudTimerSendService::class.java)
            // The if expression yields the ComponentName from either call, and that is compared
            // with null, so a service that cannot be found gives false just as a thrown exception
            // does. From API 26 a background start must use startForegroundService, and the
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            } != null
        } catch (e: Exception) {
            Log.i(TAG, "cloud: send service not started", e)
            false
        }

        /** Drains the queue, then stops [service]. */
        @JvmStatic
        fun runSend(service: CloudTimerSendService) {
            CloudTimerSender.sendNow(service) {
                // STOP_FOREGROUND_REMOVE takes the notification down before stopSelf ends the
                // service.
                service.stopForeground(STOP_FOREGROUND_REMOVE)
                service.stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        // From API 29 the foreground start carries the data-sync service type through
        // ForegroundCompat; older releases use the two-argument startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startForegroundCompat(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Posting defers the send until onStartCommand has returned, so the service is already in
        // the foreground when the drain begins.
        Handler(Looper.getMainLooper()).post(CloudTimerSendStarter(this))
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        // The localized context supplies only the strings; the builder and the system service
        // still use the service itself.
        val ctx = LocaleHelper.localizedContext(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists is allowed and updates its name, so each
            // start shows the name in the current locale.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, ctx.getString(StringRes.cloud_send_channel_name), NotificationManager.IMPORTANCE_MIN)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(Drawables.ic_notification)
            .setContentTitle(ctx.getString(StringRes.cloud_send_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }
}
