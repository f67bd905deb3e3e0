/*
 * Tests the module's widget functions: state storage, the pending stop and event queues, widget
 * refreshes, countdown alarms, the timer notification, pomodoro commands, preview rendering,
 * widget counting and pinning. Each test calls functions through ModuleHost. Results are checked
 * against WidgetContract, the shadow AppWidgetManager, AlarmManager and NotificationManager, or
 * the broadcasts recorded on the context. The running() helper writes a session that started
 * 120_000 ms ago, so any target at or below that has already passed.
 */
package app.brarolix

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import com.solvalix.StudyTrack.widget.QuoteWidgetProvider
import com.solvalix.StudyTrack.widget.TimerWidgetProvider
import com.solvalix.StudyTrack.widget.WidgetContract
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ModuleWidgetTest : ModuleTestBase() {
    /**
     * The timer provider's class name, which is the form softUpdates reports.
     */
    private val timer = TimerWidgetProvider::class.java.name

    /**
     * Writes a running, unpaused "Math" session through setState, with no base time, a start
     * 120_000 ms ago and the given target.
     */
    private fun running(targetMs: Long) = call(
        "setState",
        JSONObject().put("isRunning", "true").put("paused", "false").put("subject", "Math")
            .put("startEpochMs", System.currentTimeMillis() - 120_000).put("baseElapsedMs", 0)
            .put("targetMs", targetMs).toString(),
    )

    @Test
    fun setStateStoresKeysReadBackAndRefreshesWidgets() {
        bind(1, TimerWidgetProvider::class.java)
        // targetMs is sent as a JSON number but read back as the string "1500000", so getState
        // returns values as strings.
        call("setState", """{"subject":"Math","targetMs":1500000}""")
        val state = JSONObject(call("getState") as String)
        assertEquals("Math", state.getString("subject"))
        assertEquals("1500000", state.getString("targetMs"))
        // Only the bound timer provider receives a soft update.
        assertEquals(listOf(timer), softUpdates())
    }

    @Test
    fun widgetStopIsQueuedDrainedOnceAndCleared() {
        running(0)
        // A WIDGET_STOP broadcast to the timer provider queues one pending stop for the running
        // session.
        ctx.sendBroadcast(Intent(ctx, TimerWidgetProvider::class.java).setAction("com.example.StudyTrack.WIDGET_STOP"))
        idle()
        // peekPendingStops leaves the queue in place. The first drain returns the entry, and the
        // second drain finds "[]".
        assertEquals(1, JSONArray(call("peekPendingStops") as String).length())
        assertEquals(1, JSONArray(call("drainPendingStops") as String).length())
        assertEquals("[]", call("drainPendingStops"))
        // pendingStops can also be written directly as a JSON string through setState, and
        // clearPendingStops empties it.
        call("setState", """{"pendingStops":"[{\"subject\":\"Math\"}]"}""")
        call("clearPendingStops")
        assertEquals("[]", call("peekPendingStops"))
    }

    @Test
    fun pendingEventsDrainOnce() {
        WidgetContract.queueEvent(ctx, "widget_added", "type" to "timer")
        // Each queued event carries its name. Draining returns it once, and the next drain is
        // "[]".
        assertEquals("widget_added", JSONArray(call("drainPendingEvents") as String).getJSONObject(0).getString("name"))
        assertEquals("[]", call("drainPendingEvents"))
    }

    @Test
    fun requestWidgetUpdateReachesOnlyPlacedProviders() {
        // Only a quote widget is placed, so the update must not reach the timer provider.
        bind(2, QuoteWidgetProvider::class.java)
        call("requestWidgetUpdate")
        assertEquals(listOf(QuoteWidgetProvider::class.java.name), softUpdates())
    }

    @Test
    fun countdownAlarmCompletesRunningCountdownAndCancelRemovesIt() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // Keeps only the scheduled alarms whose PendingIntent carries the WIDGET_TIMER_DONE
        // action.
        fun timerDone() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.action == "com.example.StudyTrack.WIDGET_TIMER_DONE"
        }
        // A 60_000 ms target on a session 120_000 ms old means firing the done alarm ends it.
        // isRunning then reads false, and the true default applies only if the key is missing.
        running(60_000)
        call("scheduleWidgetCountdownDone", 0)
        alarms.fireAlarm(timerDone().single())
        idle()
        assertFalse(WidgetContract.bool(ctx, "isRunning", true))
        call("scheduleWidgetCountdownDone", 60_000)
        // After rescheduling there is exactly one done alarm, and it is aimed at the timer
        // provider.
        assertEquals(timer, shadowOf(timerDone().single().operation).savedIntent.component!!.className)
        call("cancelWidgetCountdownDone")
        assertTrue(timerDone().isEmpty())
    }

    @Test
    fun timerNotificationShowsAndCancels() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The start time is passed as a Double, like the other numbers that arrive from JS.
        call("showTimerNotification", "Math", System.currentTimeMillis().toDouble(), 0, 0, false)
        idle()
        // The notification is looked up by the fixed id the module posts it under.
        assertNotNull(nm.getNotification(1064300097))
        call("cancelTimerNotification")
        idle()
        assertNull(nm.getNotification(1064300097))
    }

    @Test
    fun pomodoroStartReturnsCycleAndClearEndsIt() {
        // Starting returns the cycle as JSON with "config" and "phase" and also stores the subject
        // in WidgetContract.
        val cycle = JSONObject(call("pomodoro", "start", """{"subject":"Math"}""") as String)
        assertTrue(cycle.has("config") && cycle.has("phase"))
        assertEquals("Math", WidgetContract.str(ctx, "subject", ""))
        // Clearing returns an empty string.
        assertEquals("", call("pomodoro", "clear", ""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun renderWidgetPreviewWritesPngItsUriOpens() {
        val r = host.callAsync("renderWidgetPreview", listOf("quote")).value as Map<*, *>
        val bytes = File(Uri.parse(r["uri"] as String).path!!).readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The reported width is in dp: times the display density it must match the PNG's pixel
        // width within 1.
        assertEquals((r["width"] as Float) * ctx.resources.displayMetrics.density, png.width.toFloat(), 1f)
        assertEquals(true, r["sample"])
    }

    @Test
    fun widgetCountCountsSizedWidgetsAndPinReportsBack() {
        val manager = AppWidgetManager.getInstance(ctx)
        bind(3, QuoteWidgetProvider::class.java)
        bind(4, QuoteWidgetProvider::class.java)
        // Only widget 3 gets a minimum width, so the count of 1 leaves out widget 4, which has no
        // size options.
        manager.updateAppWidgetOptions(3, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) })
        assertEquals(1, call("getWidgetCount", QuoteWidgetProvider::class.java.name))
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        host.startObserving()
        // Once pinning is supported the call returns true, and the pin comes back as an
        // onWidgetAction "pinned" event with the provider class in subject.
        assertEquals(true, call("requestPinWidget", QuoteWidgetProvider::class.java.name))
        idle()
        val pinned = events("onWidgetAction").single()
        assertEquals("pinned", pinned["action"])
        assertEquals(QuoteWidgetProvider::class.java.name, pinned["subject"])
    }
}
