/*
 * Drives the app blocker end to end under Robolectric. Each test first enables blocking of one
 * package through the Expo module host and seeds a running, unpaused Math session in the widget
 * store. It then feeds one system callback (an accessibility window event, a button click or a
 * posted notification) to the real service or activity and checks what was started or stored.
 * setUp must run before each test, because the services read the blocker list and session state it
 * writes. SnoozeShadow replaces the platform's notification snooze, so the hold service's snoozes
 * can be observed and expire with the looper clock.
 */
package com.solvalix.StudyTrack.blocker

import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.accessibility.AccessibilityEvent
import app.blocker.BlockerPrefs
import app.brarolix.StudytrackWidgetModule
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.WidgetContract
import expo.modules.kotlin.ModuleHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNotificationListenerService
import java.time.Duration

/** The app blocker set up through the module, driven by the system's events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BlockerJobsTest.SnoozeShadow::class])
class BlockerJobsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val host = ModuleHost(StudytrackWidgetModule())

    /** The platform's snooze as far as these tests need it: a snoozed notification comes back when its time is up. */
    @Implements(NotificationListenerService::class)
    class SnoozeShadow : ShadowNotificationListenerService() {
        // Notifications the test has marked as posted, by key. Only these can be snoozed, and
        // getSnoozedNotifications looks them up here by key.
        val posted = HashMap<String, StatusBarNotification>()
        // Maps a key to the uptime at which its snooze ends; a later snooze of the same key
        // overwrites the earlier end.
        val backAt = HashMap<String, Long>()

        // Snoozes of keys not in posted are ignored. The end time is measured on
        // SystemClock.uptimeMillis, which Robolectric advances with the main looper, so idleFor
        // moves snoozes toward expiry.
        @Implementation
        fun snoozeNotification(key: String, durationMs: Long) {
            if (key in posted) backAt[key] = SystemClock.uptimeMillis() + durationMs
        }

        // A notification counts as snoozed only while its end time is strictly in the future.
        // Entries are never removed; they just stop matching once uptime reaches them.
        @Implementation
        fun getSnoozedNotifications(): Array<StatusBarNotification> =
            backAt.filterValues { it > SystemClock.uptimeMillis() }.keys.map { posted.getValue(it) }.toTypedArray()
    }

    @Before
    fun setUp() {
        host.setContext(ctx)
        // The blocked list is passed as a JSON array string, so only some.app is blocked.
        host.call("setAppBlocker", listOf(true, "[\"some.app\"]"))
        // Both start times sit ten minutes in the past, so the session reads as running with time
        // already on it.
        val now = System.currentTimeMillis()
        WidgetContract.put(
            ctx, "isRunning" to "true", "paused" to "false", "startEpochMs" to now - 600_000L,
            "sessionStartEpochMs" to now - 600_000L, "targetMs" to "0", "subject" to "Math",
        )
    }

    /**
     * The module returns its state as a map whose attempts value comes back as a Double, which is
     * why the tests compare against 1.0 and 0.0.
     */
    private fun attempts() = (host.call("getAppBlockerState") as Map<*, *>)["attempts"]
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun windowOf(pkg: String) {
        // A new AppBlockerService is created for every event, then handed one
        // TYPE_WINDOW_STATE_CHANGED event naming pkg as its package.
        val service = Robolectric.buildService(AppBlockerService::class.java).create().get()
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
    }

    @Test
    fun blockedAppWindowBringsBlockScreenAndCounts() {
        windowOf("some.app")
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(BlockActivity::class.java.name, started.component!!.className)
        // The block screen is started from a service context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1.0, attempts())
    }

    @Test
    fun pausedSessionOrUnlistedAppBringsNothing() {
        // An unlisted package comes first while the session still runs, then the listed one after
        // pausing. Neither may start the block screen or raise the attempt count.
        windowOf("other.app")
        WidgetContract.put(ctx, "paused" to "true")
        windowOf("some.app")
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertEquals(0.0, attempts())
    }

    @Test
    fun endSessionConfirmStopsRunningSession() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks.
        val activity = Robolectric.buildActivity(BlockActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.blockEndSession)!!.performClick()
        // The end button only asks for confirmation; the positive button of the latest dialog is
        // what stops the session.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        // Idling the main looper lets work posted by the confirm click finish before the store is
        // read.
        idle()
        // The stop is queued in pendingStops as a JSON array. Exactly one entry carrying the
        // session's subject is expected, and isRunning must read false while the activity
        // finishes.
        val stops = JSONArray(WidgetContract.str(ctx, "pendingStops", "[]"))
        assertEquals(1, stops.length())
        assertEquals("Math", stops.getJSONObject(0).getString("subject"))
        assertTrue(!WidgetContract.bool(ctx, "isRunning", true) && activity.isFinishing)
    }

    @Test
    fun closeLeavesToHomeScreen() {
        val activity = Robolectric.buildActivity(BlockActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.blockGoHome)!!.performClick()
        // Leaving means starting the launcher through an ACTION_MAIN intent with CATEGORY_HOME.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME) && activity.isFinishing)
    }

    @Test
    fun heldNotificationComesBackAfterSessionEnds() {
        // Silencing is switched on through the module before the hold service sees any post.
        host.call("setSilenceNotifications", listOf(true))
        val service = Robolectric.buildService(NotificationHoldService::class.java).create().get()
        val shadow = Shadow.extract<SnoozeShadow>(service)
        // A notification from the blocked package; its key is what the hold service records and
        // snoozes.
        val sbn = StatusBarNotification(
            "some.app", "some.app", 7, null, 10_123, 0, Notification(), Process.myUserHandle(), null, 0L)
        // Marking the notification as posted in the shadow is what lets the service's snooze of
        // this key take effect.
        shadow.posted[sbn.key] = sbn
        service.onNotificationPosted(sbn)
        // Holding a post both records its key in BlockerPrefs and snoozes it on the platform.
        assertEquals(setOf(sbn.key), BlockerPrefs.instance.getHeldKeys(ctx))
        assertEquals(listOf(sbn), shadow.getSnoozedNotifications().toList())

        // Still blocking at the first check; the session then ends and the next check lets it go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NotificationHoldService.REFRESH_MS))
        assertEquals(setOf(sbn.key), BlockerPrefs.instance.getHeldKeys(ctx))
        WidgetContract.put(ctx, "isRunning" to "false")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NotificationHoldService.REFRESH_MS))
        assertTrue(BlockerPrefs.instance.getHeldKeys(ctx).isEmpty())
        // After two more seconds of looper time, no snooze end lies in the future, so the held
        // notification is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadow.getSnoozedNotifications().isEmpty())
    }
}
