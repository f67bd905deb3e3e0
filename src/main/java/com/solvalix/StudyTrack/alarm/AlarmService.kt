/*
 * A caller's start packs the sound uri, subject and full-screen flag into an intent.
 * onStartCommand reads them back, builds the notification, enters the foreground and only then
 * hands the uri to ring. The player field is the only state, and releasePlayer is the one place it
 * is torn down: on stop, in onDestroy and at the start of each ring. Notification texts come from
 * the context that LocaleHelper localizes, while the channel and the pending intents use the
 * service itself.
 */
package com.solvalix.StudyTrack.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.solvalix.StudyTrack.R.drawable as Drawables
import com.solvalix.StudyTrack.R.string as StringRes
import i18n.LocaleHelper

/**
 * Rings an alarm sound in a loop, as a foreground service with a stop action, until an intent
 * with [ACTION_STOP] arrives. Any other action starts (or restarts) the ringing. The ringing state
 * is broadcast inside the package as [ACTION_STATE] with the boolean extra "ringing".
 */
class AlarmService : Service() {

    companion object {
        const val ACTION_START = "com.solvalix.StudyTrack.alarm.START"
        const val ACTION_STOP = "com.solvalix.StudyTrack.alarm.STOP"
        const val ACTION_STATE = "com.example.focusapp.ALARM_STATE"
        /**
         * A fixed id means each restart replaces the one alarm notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 90311
        private const val CHANNEL_ID = "alarm-v1"

        /** Rings [uri] ("" for the phone's default alarm sound) for [subject]. */
        fun start(context: Context, uri: String, subject: String, fullScreen: Boolean) {
            val intent = Intent(context, AlarmService::class.java).setAction(ACTION_START)
                .putExtra("uri", uri)
                .putExtra("subject", subject)
                .putExtra("fullScreen", fullScreen)
            // From API 26 a service started this way must call startForeground soon, which
            // onStartCommand does before it touches the player.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is not a stop, so it rings with empty extras: the default alarm sound
        // under the default title.
        if (intent?.action == ACTION_STOP) {
            releasePlayer()
            broadcastState(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = buildNotification(
            intent?.getStringExtra("subject").orEmpty(),
            intent?.getBooleanExtra("fullScreen", false) ?: false
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        ring(intent?.getStringExtra("uri").orEmpty())
        // The system does not recreate the service after killing it, so a killed alarm stays
        // silent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // After the stop path the player is already null, so no second false state is broadcast.
        if (player != null) {
            releasePlayer()
            broadcastState(false)
        }
        super.onDestroy()
    }

    private fun ring(uriString: String) {
        // Without this, a restart would leave the previous player looping alongside the new one.
        releasePlayer()
        // Example: start(context, "", ...) plays the phone's default alarm sound.
        val uri = if (uriString.isEmpty()) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) else Uri.parse(uriString)
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@AlarmService, uri)
                isLooping = true
                setOnPreparedListener { it.start() }
                // Preparation runs asynchronously, and the prepared listener starts playback, so
                // onStartCommand returns without waiting for the sound.
                prepareAsync()
            }
        } catch (e: Exception) {
            // The notification still shows, so the alarm is seen even when the sound can't play.
            Log.w("StudyTrackAlarm", "alarm sound not played", e)
            releasePlayer()
        }
        // True as soon as preparation was requested, before playback has actually begun.
        broadcastState(player != null)
    }

    private fun releasePlayer() {
        // Each call has its own try, so a throwing stop does not skip release, and player is
        // cleared either way.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    private fun broadcastState(ringing: Boolean) {
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("ringing", ringing))
    }

    private fun buildNotification(subject: String, fullScreen: Boolean): Notification {
        val ctx = LocaleHelper.localizedContext(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this runs on every start.
            val channel = NotificationChannel(CHANNEL_ID, ctx.getString(StringRes.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH)
            // The service plays the sound itself.
            channel.setSound(null, null)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, AlarmService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Null when the package has no launch intent; the card then has no tap action and no
        // full-screen intent.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(Drawables.ic_notification)
            .setContentTitle(subject.ifBlank { ctx.getString(StringRes.alarm_default_title) })
            .setContentText(ctx.getString(StringRes.alarm_text))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, ctx.getString(StringRes.alarm_action_stop), stop)
        // Full-screen display is used only when the caller asked for it and there is an activity
        // to open.
        if (fullScreen && open != null) builder.setFullScreenIntent(open, true)
        return builder.build()
    }
}
