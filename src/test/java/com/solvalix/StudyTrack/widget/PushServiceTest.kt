/*
 * Drives PushService with pushes built from a local CloudTimerServer. Each command is first
 * applied on the server for the paired key dev-1. The server's push data is then handed to
 * onMessageReceived, and the widget settings are checked. Start, pause and stop each show up in
 * WidgetContract keys. A push without type timer is passed on to ExpoFirebaseMessagingService.
 */
package com.solvalix.StudyTrack.widget

import android.app.Application
import cloudserver.CloudTimerServer
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Timer pushes (the server's state after another device's commands) drive the widget session; other pushes go to expo-notifications. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own server on a free loopback port, and down stops it.
     */
    private val server = CloudTimerServer()

    @After
    fun down() = server.stop()

    private fun s(key: String) = WidgetContract.str(ctx, key, "")

    @Test
    fun timerPushesDriveTheWidgetAndOthersReachNotifications() {
        // cloudBaseUrl points at the server just started. The key must also be registered, or the
        // server answers commands with 401.
        WidgetContract.put(ctx, "cloudKey" to "dev-1", "cloudBaseUrl" to server.start())
        server.register("dev-1")
        val push = Robolectric.buildService(PushService::class.java).create().get()
        fun elsewhere(type: String, extra: JSONObject.() -> Unit = {}) {
            assertEquals(200, server.command("dev-1", JSONObject().put("type", type).apply(extra)).first)
            // pushData carries the server's state and clock right after the command, with type
            // timer.
            push.onMessageReceived(RemoteMessage(server.pushData("dev-1")))
        }

        elsewhere("start") { put("subject", "Physics"); put("targetMs", 1_500_000L) }
        assertEquals("true", s("isRunning"))
        assertEquals("Physics", s("subject"))
        // cloudRun holds the server-side sessionStart of the run the start push announced.
        assertEquals(server.state("dev-1")!!.getLong("sessionStart"), WidgetContract.long(ctx, "cloudRun", 0L))
        assertNotNull(CloudTimerSender.clockOffset(ctx))   // a running push resyncs the clock from /api/health

        elsewhere("pause")
        assertEquals("true", s("paused"))

        elsewhere("stop") { put("studiedMs", 600_000L) }
        assertEquals("false", s("isRunning"))
        // The stop push carries studiedSec 600, and the widget stores it back in ms as
        // lastSessionDurationMs.
        assertEquals(600_000L, WidgetContract.long(ctx, "lastSessionDurationMs", 0L))

        val chat = RemoteMessage(mapOf("title" to "New message", "body" to "hi"))
        push.onMessageReceived(chat)
        // assertSame shows the very message object is forwarded.
        assertSame(chat, ExpoFirebaseMessagingService.received.last())
    }
}
