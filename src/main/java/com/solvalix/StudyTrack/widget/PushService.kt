package com.solvalix.StudyTrack.widget

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Applies timer data pushes to the widget. Every other message is
 * delegated to expo-notifications' FirebaseMessagingService.
 */
class PushService : ExpoFirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Timer pushes never reach the expo handler. A bad payload is logged and dropped instead
        // of crashing the service.
        if (remoteMessage.data["type"] == "timer") {
            try {
                // Resync the clock offset unless the timer is idle.
                if (remoteMessage.data["status"] != "idle") CloudTimerSender.syncClockIfStale(applicationContext)
                TimerWidgetProvider().applyServerState(applicationContext, remoteMessage.data)
            } catch (e: Exception) {
                Log.w("StudyTrackWidget", "Timer push not applied", e)
            }
            return
        }
        super.onMessageReceived(remoteMessage)
    }
}
