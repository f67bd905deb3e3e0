/*
 * Runs a looping background sound as a foreground media service, driven by intent actions that
 * reach onStartCommand from the notification buttons or from sendCommand. The MediaPlayer is
 * prepared asynchronously and sound starts only once it is prepared and audio focus is granted.
 * The flags focusGranted, pausedForFocusLoss and timerPaused together decide the reported state,
 * where playing means focusGranted && !pausedForFocusLoss. Every change goes through
 * broadcastState, which copies the state into shared preferences, sends a package-only broadcast
 * and reposts the notification. Volume moves through fadeVolume steps posted on a main-thread
 * handler, scaled by duckFactor, and shutdownService tears everything down.
 */
package com.solvalix.StudyTrack.focussound

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.solvalix.StudyTrack.R.drawable as Drawables
import com.solvalix.StudyTrack.R.string as StringRes
import i18n.LocaleHelper

import com.solvalix.StudyTrack.widget.TimerWidgetProvider

class FocusSoundService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 90211
        private const val CHANNEL_ID = "focus-sound-v1"
        private const val ACTION_PLAY = "com.example.StudyTrack.FOCUS_SOUND_PLAY"
        private const val ACTION_PAUSE = "com.example.StudyTrack.FOCUS_SOUND_PAUSE"
        private const val ACTION_RESUME = "com.example.StudyTrack.FOCUS_SOUND_RESUME"
        private const val ACTION_TIMER_PAUSE = "com.example.StudyTrack.FOCUS_SOUND_TIMER_PAUSE"
        private const val ACTION_TIMER_RESUME = "com.example.StudyTrack.FOCUS_SOUND_TIMER_RESUME"
        private const val ACTION_STOP = "com.example.StudyTrack.FOCUS_SOUND_STOP"
        private const val ACTION_STATE = "com.example.StudyTrack.FOCUS_SOUND_STATE"
        private const val ACTION_REFRESH_WIDGET = "com.example.StudyTrack.WIDGET_REFRESH_NOTIFICATION"

        private const val EXTRA_URI = "uri"
        private const val EXTRA_NAME = "soundName"
        private const val PREF_NAME = "studytrack_focus_sound"

        @Volatile
        var isActive = false
            private set

        /**
         * Does nothing while no session is active, so a command can never start a new service
         * instance, and any exception from startService is swallowed.
         */
        fun sendCommand(context: Context, action: String) {
            if (!isActive) return
            try {
                context.startService(Intent(context, FocusSoundService::class.java).setAction(action))
            } catch (_: Exception) {
            }
        }

        /**
         * ACTION_STOP has no branch in onStartCommand, so it falls to the else branch and shuts
         * the service down; request code 3 stays apart from the 1 and 2 used by
         * createServiceIntent.
         */
        fun createStopIntent(context: Context): PendingIntent {
            return PendingIntent.getService(
                context, 3,
                Intent(context, FocusSoundService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private var soundId = ""
    private var soundName = ""
    private var volume = 0f
    /**
     * Multiplies volume in applyVolume: 0.2 while another app ducks us, otherwise 1, so a full
     * fade to 1 plays at 0.2 while ducked.
     */
    private var duckFactor = 1f
    private var fadeTask: Runnable? = null
    /**
     * Set by the prepared listener and cleared by releasePlayer; start and pause calls are skipped
     * until it is true.
     */
    private var prepared = false
    private var focusGranted = false
    /**
     * Set on a transient focus loss and cleared when focus returns, which is what makes the sound
     * count as not playing.
     */
    private var pausedForFocusLoss = false
    /**
     * Set only by pauseTimer, so resumeTimer restarts only playback that the timer itself paused.
     */
    private var timerPaused = false
    private var noisyReceiver: BroadcastReceiver? = null

    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                duckFactor = 0.2f; applyVolume()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                duckFactor = 1f; applyVolume()
                if (pausedForFocusLoss) {
                    pausedForFocusLoss = false
                    // Restarts only if focus was not abandoned in the meantime by a stop or pause.
                    if (focusGranted) startPlayback()
                    broadcastState()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // A transient loss after we already gave up focus is ignored, so a stopped session
                // is not marked pausedForFocusLoss.
                if (!focusGranted) return@OnAudioFocusChangeListener
                pausedForFocusLoss = true; pausePlayer(); broadcastState()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Pauses without a fade and abandons focus; the player stays prepared, so a later
                // resume can restart it.
                stopPlayback(false)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Broadcasts only if still active, so the usual path of shutdownService then stopSelf does not
     * report the inactive state twice.
     */
    override fun onDestroy() {
        releasePlayer()
        abandonAudioFocus()
        unregisterNoisyReceiver()
        if (isActive) {
            isActive = false; focusGranted = false; soundId = ""
            broadcastState(); sendWidgetRefresh()
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                soundName = intent.getStringExtra(EXTRA_NAME).orEmpty()
                // Foreground status is entered before preparation starts, so the service is
                // foreground while the sound loads.
                showForegroundNotification()
                startPlayer(intent.getStringExtra(EXTRA_URI).orEmpty(), intent.getStringExtra("soundId").orEmpty())
            }
            // With no player there is nothing to control, so any command stops the service instead
            // of leaving it running.
            ACTION_RESUME -> player?.let { resumePlayback() } ?: shutdownService()
            ACTION_PAUSE -> player?.let { stopPlayback(true) } ?: shutdownService()
            ACTION_TIMER_PAUSE -> player?.let { pauseTimer() } ?: shutdownService()
            ACTION_TIMER_RESUME -> player?.let { resumeTimer() } ?: shutdownService()
            else -> shutdownService()
        }
        // The system will not recreate the service after killing it; a new PLAY intent is needed.
        return START_NOT_STICKY
    }

    private fun startPlayer(uriString: String, id: String) {
        // Releasing first lets a second PLAY replace the current sound instead of playing two at
        // once.
        releasePlayer()
        soundId = id; timerPaused = false; pausedForFocusLoss = false; isActive = true
        registerNoisyReceiver()
        // Focus is requested before preparation, and the prepared listener starts only if it was
        // granted.
        focusGranted = requestAudioFocus()
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(audioAttributes)
                setDataSource(this@FocusSoundService, Uri.parse(uriString))
                isLooping = true
                // Starts silent so the fade-in in startPlayback begins from zero.
                setVolume(0f, 0f)
                setOnPreparedListener { _ ->
                    prepared = true
                    if (focusGranted && !pausedForFocusLoss) startPlayback()
                }
                // Any playback error shuts the service down; returning true marks the error as
                // handled so the completion listener is not called.
                setOnErrorListener { _, _, _ ->
                    shutdownService(); true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            shutdownService()
            return
        }
        // Reported right away, so playing can read true while preparation is still running.
        broadcastState()
        sendWidgetRefresh()
    }

    private fun startPlayback() {
        if (!prepared) return
        cancelFade()
        // Volume is reset to 0 before start, so each resume fades in from silence over 1500 ms, 75
        // ms per step; halfway, at tick 10, the quadratic curve gives 0.25.
        volume = 0f; applyVolume()
        try {
            player?.start()
        } catch (_: Exception) {
            return
        }
        fadeVolume(1f, 1500L) {}
    }

    private fun stopPlayback(fadeOut: Boolean) {
        // Flags are cleared before pausing, so the fade-out callback in pauseWithFade and the
        // broadcast both see the stopped state.
        focusGranted = false; timerPaused = false; pausedForFocusLoss = false
        if (fadeOut) pauseWithFade() else pausePlayer()
        abandonAudioFocus()
        broadcastState()
    }

    private fun pausePlayer() {
        cancelFade()
        if (!prepared) return
        try {
            player?.let { if (it.isPlaying) it.pause() }
        } catch (_: Exception) {}
    }

    private fun pauseWithFade() {
        val p = player
        // The fade runs linearly from the current volume to 0 over 300 ms, 15 ms per step, and
        // only then pauses.
        if (prepared && p != null && p.isPlaying) {
            // Playback may have been resumed while fading out
            fadeVolume(0f, 300L) { if (!focusGranted) pausePlayer() }
            return
        }
        pausePlayer()
    }

    private fun pauseTimer() {
        // Only a session that actually holds focus is stopped and marked timerPaused; the flag is
        // set after stopPlayback because that call clears it.
        if (focusGranted) {
            stopPlayback(fadeOut = false)
            timerPaused = true
        } else {
            broadcastState()
        }
    }

    private fun resumeTimer() {
        if (timerPaused) {
            resumePlayback()
        } else {
            broadcastState()
        }
    }

    /**
     * When focus is already held nothing restarts and the state is only rebroadcast; if the new
     * request is denied the sound stays paused and is reported as not playing.
     */
    private fun resumePlayback() {
        timerPaused = false
        if (!focusGranted) {
            pausedForFocusLoss = false
            focusGranted = requestAudioFocus()
            if (focusGranted) startPlayback()
        }
        broadcastState()
    }

    private fun shutdownService() {
        focusGranted = false; timerPaused = false; pausedForFocusLoss = false
        releasePlayer()
        abandonAudioFocus()
        unregisterNoisyReceiver()
        // isActive is cleared before broadcasting, so listeners and the widget see the session as
        // ended and broadcastState skips reposting the notification.
        isActive = false; soundId = ""
        broadcastState(); sendWidgetRefresh()
        // The notification is removed before stopSelf, which leads on to onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun releasePlayer() {
        cancelFade()
        // stop and release are guarded separately, so a failing stop still lets release run.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        prepared = false
        volume = 0f
    }

    private fun cancelFade() {
        fadeTask?.let { handler.removeCallbacks(it) }
        fadeTask = null
    }

    // Fades in 20 steps; fading in uses a quadratic curve
    private fun fadeVolume(target: Float, durationMs: Long, onDone: () -> Unit) {
        cancelFade()
        val start = volume
        // For example 300 ms gives 15 ms per step; the floor of 1 keeps durations under 20 ms from
        // producing a zero delay.
        val stepDelay = (durationMs / 20).coerceAtLeast(1)
        var tick = 0
        fadeTask = object : Runnable {
            override fun run() {
                // The pre-increment makes the first run already move 1/20 of the way, and tick 20
                // lands exactly on target.
                val frac = ++tick / 20f
                // Fading out is linear: from 1 to 0, tick 5 gives 1 - 0.25 = 0.75.
                volume = start + ((target - start) * if (target > start) frac * frac else frac)
                applyVolume()
                if (tick < 20) {
                    handler.postDelayed(this, stepDelay)
                } else {
                    fadeTask = null
                    onDone()
                }
            }
        }
        // The first step is posted without delay, and later steps chain themselves with
        // postDelayed.
        handler.post(fadeTask!!)
    }

    private fun applyVolume() {
        // For example volume 0.5 while ducked gives 0.5 × 0.2 = 0.1 on both channels.
        val v = volume * duckFactor
        try { player?.setVolume(v, v) } catch (_: Exception) {}
    }

    private fun broadcastState() {
        val playing = focusGranted && !pausedForFocusLoss
        try {
            // Booleans are stored as the strings "true" or "false", and soundId is empty when no
            // session is active.
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putString("playing", playing.toString())
                .putString("soundId", soundId)
                .apply()
        } catch (_: Exception) {}

        try {
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(
                Intent(ACTION_STATE).setPackage(packageName)
                    .putExtra("active", isActive)
                    .putExtra("playing", playing)
                    .putExtra("soundId", soundId)
            )
        } catch (_: Exception) {}

        // The notification is reposted only while active, so shutdown does not bring back the
        // notification it is removing.
        if (isActive) {
            try {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIFICATION_ID, buildNotification())
            } catch (_: Exception) {}
        }
    }

    private fun sendWidgetRefresh() {
        try {
            // The explicit component sends this broadcast only to TimerWidgetProvider.
            sendBroadcast(Intent(ACTION_REFRESH_WIDGET).setComponent(ComponentName(this, TimerWidgetProvider::class.java)))
        } catch (_: Exception) {}
    }

    private fun requestAudioFocus(): Boolean {
        // Without an AudioManager, focus counts as granted so playback can still go ahead.
        val am = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return true
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and cached, so abandonAudioFocusRequest later gets the
            // same object that was granted.
            val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build().also { focusRequest = it }
            am.requestAudioFocus(req)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        // No gain callback follows a granted request, so a duck left from before focus was
        // abandoned ends here.
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED).also { if (it) duckFactor = 1f }
    }

    private fun abandonAudioFocus() {
        val am = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(focusListener)
            }
        } catch (_: Exception) {}
    }

    private fun registerNoisyReceiver() {
        if (noisyReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Fires when audio output is about to switch to the device speaker, and stops the
                // sound at once without a fade.
                if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) stopPlayback(false)
            }
        }
        try {
            ContextCompat.registerReceiver(this, r, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
            // Stored only after registration succeeds, so unregisterNoisyReceiver touches only a
            // registered receiver.
            noisyReceiver = r
        } catch (_: Exception) {}
    }

    private fun unregisterNoisyReceiver() {
        noisyReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        noisyReceiver = null
    }

    private fun showForegroundNotification() {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and later the service declares the media playback foreground type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ctx = LocaleHelper.localizedContext(this)
        // The channel is recreated on every build, with no sound, vibration or badge, so posting
        // updates stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, ctx.getString(StringRes.focus_sound_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
                description = ctx.getString(StringRes.focus_sound_channel_description)
                setSound(null, null); setShowBadge(false); enableVibration(false)
            }
            nm.createNotificationChannel(channel)
        }

        val playing = focusGranted && !pausedForFocusLoss
        // Null when the package has no launch intent, and the notification then has no tap action.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(Drawables.ic_notification)
            .setContentTitle(soundName.ifBlank { ctx.getString(StringRes.focus_sound_default_title) })
            .setContentText(ctx.getString(if (playing) StringRes.focus_sound_playing_text else StringRes.focus_sound_paused_text))
            .setColor(Color.WHITE)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setContentIntent(openIntent)
            .addAction(0, ctx.getString(if (playing) StringRes.focus_sound_notif_action_pause else StringRes.focus_sound_notif_action_resume),
                createServiceIntent(if (playing) ACTION_PAUSE else ACTION_RESUME, if (playing) 1 else 2))
            .addAction(0, ctx.getString(StringRes.focus_sound_notif_action_stop), createStopIntent(this))
            .build()
    }

    private fun createServiceIntent(action: String, requestCode: Int): PendingIntent {
        return PendingIntent.getService(
            this, requestCode,
            Intent(this, FocusSoundService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
