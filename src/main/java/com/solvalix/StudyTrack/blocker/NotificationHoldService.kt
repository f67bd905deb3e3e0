package com.solvalix.StudyTrack.blocker

import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.blocker.BlockerPrefs
import app.blocker.NotificationHoldRunnable
import app.blocker.NotificationSnoozer
import app.blocker.SnoozedNotificationsReader

/**
 * Notification listener that snoozes notifications of blocked apps while
 * blocking is active and brings them back once it ends.
 */
class NotificationHoldService : NotificationListenerService() {

    companion object {
        /** Hold used when the session has no target; a notification that
         *  comes back while blocking still holds is simply held again. */
        private const val HOLD_MS = 60 * 60_000L

        /** Snoozing a held notification this briefly makes the system repost it. */
        private const val RELEASE_MS = 1_000L

        /** How often held notifications are checked against the session. */
        internal const val REFRESH_MS = 15_000L

        /**
         * Releases everything held once blocking has ended; while it lasts,
         * checks again after REFRESH_MS.
         */
        @JvmStatic
        fun refresh(service: NotificationHoldService) {
            val prefs = BlockerPrefs.instance
            service.handler.removeCallbacks(service.refreshTask)
            val held = prefs.getHeldKeys(service)
            if (held.isEmpty()) return
            if (prefs.isBlockingActive(service)) {
                service.handler.postDelayed(service.refreshTask, REFRESH_MS)
                return
            }
            // Null while the listener is not connected; onListenerConnected refreshes again.
            val snoozed = SnoozedNotificationsReader.getSnoozedNotifications(service) ?: return
            for (sbn in snoozed) {
                if (sbn.key in held) {
                    NotificationSnoozer.snooze(service, sbn.key, RELEASE_MS)
                    prefs.releaseKey(service, sbn.key)
                }
            }
            // Held keys no longer snoozed were dismissed or came back on their own.
            prefs.clearHeldKeys(service)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val refreshTask = NotificationHoldRunnable(this)

    override fun onListenerConnected() {
        refresh(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val prefs = BlockerPrefs.instance
        if (!prefs.shouldBlock(this, sbn.packageName)) return
        prefs.holdKey(this, sbn.key)
        // Hold for the rest of a timed session, or HOLD_MS without a target.
        val remaining = prefs.getRemainingMs(this)
        NotificationSnoozer.snooze(this, sbn.key, if (remaining > 0) remaining else HOLD_MS)
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, REFRESH_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(refreshTask)
        super.onDestroy()
    }
}
