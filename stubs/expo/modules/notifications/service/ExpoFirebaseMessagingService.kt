// Stand-in for expo-notifications' ExpoFirebaseMessagingService, the FCM service that hands
// pushes to the JavaScript notifications handler. Here it keeps each message it was given, in
// order, where the handler would have picked it up.
package expo.modules.notifications.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : Service() {
    companion object {
        /** Messages handed to the notifications handler, oldest first. */
        val received: MutableList<RemoteMessage> = java.util.Collections.synchronizedList(mutableListOf())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
        received.add(remoteMessage)
    }
}
