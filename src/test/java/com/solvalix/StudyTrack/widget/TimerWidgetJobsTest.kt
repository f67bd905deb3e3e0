/*
 * Exercises TimerWidgetProvider under Robolectric. Widget id 7 is bound and updated, then taps on
 * its drawn views and fired AlarmManager alarms play the user and the deadlines. The real clock
 * keeps running, so later moves time on by shifting the stored epoch keys backwards. State is read
 * back through WidgetContract strings, the pendingStops queue, the drawn views and posted
 * notifications. Together the tests cover the plain timer, countdown and auto-stop limits,
 * pomodoro phases, the ongoing notification and pomodoroCommand.
 */
package com.solvalix.StudyTrack.widget

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.solvalix.StudyTrack.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The timer widget driven by its own taps and alarms, as the launcher and AlarmManager deliver them. */
@RunWith(RobolectricTestRunner::class)
class TimerWidgetJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val awm = AppWidgetManager.getInstance(ctx)
    /**
     * The single widget id that every test binds, draws and taps.
     */
    private val id = 7

    @Before
    fun place() {
        // Robolectric hands a component-addressed APPWIDGET_UPDATE to every receiver whose filter has
        // the action, and the other providers would then draw into this id: only the timer stays.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.registeredReceivers.map { it.broadcastReceiver }.filter { it !is TimerWidgetProvider }
            .forEach { ctx.unregisterReceiver(it) }
        // Binding the id to the timer provider lets getViewFor(id) return the views its update
        // pushes.
        shadowOf(awm).bindAppWidgetId(id, ComponentName(ctx, TimerWidgetProvider::class.java))
        ctx.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(ComponentName(ctx, TimerWidgetProvider::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        // Idling runs the queued broadcast, so the first frame is drawn before any test reads it.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun s(key: String) = WidgetContract.str(ctx, key, "")
    private fun tap(viewId: Int) {
        // getViewFor gives the views last pushed for the id, so performClick fires the
        // PendingIntent set on that view. idle then runs the broadcast it sends.
        shadowOf(awm).getViewFor(id).findViewById<View>(viewId)!!.performClick()
        idle()
    }
    private fun text(viewId: Int) = shadowOf(awm).getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
    /** Lets [d] pass for the stored session and cycle: Robolectric leaves System.currentTimeMillis real. */
    private fun later(d: Duration) {
        // Only keys already set (above 0) are moved back, so an unset deadline stays unset.
        // Subtracting d makes the provider see d more elapsed time.
        for (k in listOf("startEpochMs", "sessionStartEpochMs", "pomoBreakEnd", "pomoSince")) {
            val t = WidgetContract.long(ctx, k, 0L)
            if (t > 0L) WidgetContract.put(ctx, k to t - d.toMillis())
        }
    }

    /** Fires the scheduled alarm whose intent carries [action], as AlarmManager would. */
    private fun fireAlarm(action: String) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // last takes the newest matching alarm when more than one is scheduled with that action.
        val alarm = shadowOf(am).scheduledAlarms.last { shadowOf(it.operation).savedIntent.action == action }
        alarm.operation!!.send()
        idle()
    }
    /**
     * pendingStops is the JSON array of finished sessions the provider queues, with index 0 the
     * first one.
     */
    private fun stops() = JSONArray(s("pendingStops"))

    @Test
    fun startPauseResumeStop_queuesSessionShowsSummaryAndReverts() {
        assertEquals("00:00:00", text(R.id.timer_text))
        tap(R.id.action_button) // Start
        assertEquals("true", s("isRunning")); assertEquals("running", s("view"))
        later(Duration.ofSeconds(20))
        tap(R.id.side_button) // Pause
        // The 20 s run before the pause are folded into baseElapsedMs.
        assertEquals("true", s("paused")); assertEquals(20L, WidgetContract.long(ctx, "baseElapsedMs", 0L) / 1000)
        later(Duration.ofSeconds(50)) // paused time does not count
        tap(R.id.side_button) // Resume
        assertEquals("false", s("paused"))
        later(Duration.ofSeconds(10))
        tap(R.id.action_button) // Stop
        // 20 s before the pause plus 10 s after the resume gives 30. The 50 paused seconds add
        // nothing.
        assertEquals(30L, stops().getJSONObject(0).getLong("durationSec"))
        assertEquals("summary", s("view"))
        assertEquals("00:00:30", text(R.id.summary_duration))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // 2 s revert
        assertEquals("idle", s("view"))
    }

    @Test
    fun subjectAndPresetCycle() {
        // Subjects are a JSON array with a colour map. One tap moves from All to Math and copies
        // Math's colour.
        WidgetContract.put(ctx, "subjects" to """["All","Math"]""", "subjectColors" to """{"Math":"#ff0000"}""")
        tap(R.id.subject_chip)
        assertEquals("Math", s("subject")); assertEquals("#ff0000", s("subjectColor"))
        assertEquals("Math", text(R.id.subject_label))
        // Taps the side button once per preset and records targetMs and pomoMode after each tap.
        val seen = (1..WidgetContract.TIMER_PRESETS_MIN.size).map { tap(R.id.side_button); s("targetMs") + "/" + s("pomoMode") }
        // Every preset after the untimed one, then pomodoro mode, then back to untimed.
        assertEquals(WidgetContract.TIMER_PRESETS_MIN.drop(1).map { "${it * 60_000L}/" } + "0/1", seen)
        // One more tap wraps from pomodoro mode back to the untimed preset and clears pomoMode.
        tap(R.id.side_button)
        assertEquals("0/", s("targetMs") + "/" + s("pomoMode"))
    }

    @Test
    fun countdownDoneAlarm_completesSession() {
        WidgetContract.put(ctx, "targetMs" to 60_000L)
        tap(R.id.action_button)
        // A one-minute countdown, and 61 s pass before the done alarm fires.
        later(Duration.ofSeconds(61))
        fireAlarm("com.example.StudyTrack.WIDGET_TIMER_DONE")
        assertEquals("false", s("isRunning"))
        // The session is recorded at the 60 s target, not at the 61 s that passed.
        assertEquals(60L, stops().getJSONObject(0).getLong("durationSec"))
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(nm).getNotification(1041442206))
    }

    @Test
    fun autoStop_capsUntimedSessionAtLimit() {
        // autoStopMs caps an untimed run, and the same done alarm ends it.
        WidgetContract.put(ctx, "autoStopMs" to 60_000L)
        tap(R.id.action_button)
        later(Duration.ofSeconds(90))
        fireAlarm("com.example.StudyTrack.WIDGET_TIMER_DONE")
        assertEquals("false", s("isRunning"))
        // 90 s passed, but the stored duration is capped at the 60 s limit.
        assertEquals(60L, stops().getJSONObject(0).getLong("durationSec"))
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(nm).getNotification(-1005767761))
    }

    @Test
    fun pomodoroCycle_focusBreakPauseResumeSkipEnd() {
        // 5 MIN focus, 1 MIN short break, 5 MIN long break every 2 rounds, auto-start on.
        val cfg = PomoConfig(5 * PomoConfig.MIN, PomoConfig.MIN, 5 * PomoConfig.MIN, 2, true)
        WidgetContract.put(ctx, "pomoMode" to "1", "pomoConfig" to cfg.toJson().toString())
        tap(R.id.action_button) // Start begins a cycle
        // The focus phase runs as a countdown, so targetMs takes focusMs.
        assertEquals("focus", s("pomoPhase")); assertEquals(cfg.focusMs.toString(), s("targetMs"))
        later(Duration.ofMinutes(5))
        fireAlarm("com.example.StudyTrack.WIDGET_TIMER_DONE") // focus phase done
        assertEquals("short", s("pomoPhase")); assertEquals("break", s("view"))
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(nm).getNotification(-1482258289)) // phase alert
        // The finished focus is queued as a session marked pomodoro 1.
        assertEquals(1, stops().getJSONObject(0).getInt("pomodoro"))
        later(Duration.ofSeconds(20))
        tap(R.id.side_button) // pause break
        // Paused 20 s into a one-MIN break, about 40 s are left. The range allows for real time
        // passing during the test.
        assertTrue(WidgetContract.long(ctx, "pomoPausedLeftMs", -1L) in 39_000L..40_000L)
        later(Duration.ofMinutes(10))
        tap(R.id.side_button) // resume break
        // Resume removes the frozen remainder, so the -1 default reads back.
        assertEquals(-1L, WidgetContract.long(ctx, "pomoPausedLeftMs", -1L))
        // The 10 paused minutes do not count, so 40 s more reach the rebuilt break deadline.
        later(Duration.ofSeconds(40))
        fireAlarm("com.example.StudyTrack.WIDGET_PHASE_DONE") // break over: auto-start chains focus 2
        assertEquals("focus", s("pomoPhase")); assertEquals("true", s("isRunning"))
        later(Duration.ofMinutes(5))
        fireAlarm("com.example.StudyTrack.WIDGET_TIMER_DONE")
        assertEquals("long", s("pomoPhase")) // every = 2 earns the long break
        tap(R.id.action_button) // skip break: the finished cycle starts afresh
        assertEquals("focus", s("pomoPhase")); assertEquals("0", s("pomoDone"))
        tap(R.id.action_button) // Stop ends the cycle
        assertEquals("", s("pomoPhase"))
    }

    @Test
    fun syncAndRefreshOfTimerNotification() {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Sends a broadcast addressed to the provider and runs it at once.
        fun send(action: String, extras: Intent.() -> Unit = {}) {
            ctx.sendBroadcast(Intent(action).setComponent(ComponentName(ctx, TimerWidgetProvider::class.java)).apply(extras))
            idle()
        }
        val sync = "com.example.StudyTrack.WIDGET_SYNC_NOTIFICATION"
        // A paused sync posts the notification with the frozen elapsed time: 90_000 ms shows as
        // 00:01:30.
        send(sync) { putExtra("paused", true); putExtra("elapsedMs", 90_000L); putExtra("subject", "Math") }
        val paused = shadowOf(nm).getNotification(1064300097)
        assertTrue(paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("00:01:30"))
        // A cancel extra removes the same notification.
        send(sync) { putExtra("cancel", true) }
        assertNull(shadowOf(nm).getNotification(1064300097))
        tap(R.id.action_button) // Start posts the running notification
        later(Duration.ofMinutes(1))
        send("com.example.StudyTrack.WIDGET_REFRESH_NOTIFICATION")
        // A minute into the run, the refreshed notification's when lies at least 60 s back. So it
        // carries the run's start, not the refresh time.
        assertTrue(shadowOf(nm).getNotification(1064300097).`when` <= System.currentTimeMillis() - 60_000L)
    }

    @Test
    fun pomodoroCommand_startAndEndFromApp() {
        // pomodoroCommand takes an action and a JSON argument string and answers with the cycle as
        // JSON. Start without a config uses PomoConfig.CLASSIC and stores the given subject.
        val started = JSONObject(TimerWidgetProvider.pomodoroCommand(ctx, "start", """{"subject":"Math"}"""))
        assertEquals("focus", started.getString("phase"))
        assertEquals(PomoConfig.CLASSIC.focusMs, started.getJSONObject("config").getLong("focusMs"))
        assertEquals("Math", s("subject"))
        later(Duration.ofMinutes(25))
        // Once focusMs has passed, advance moves the cycle into the short break.
        assertEquals("short", JSONObject(TimerWidgetProvider.pomodoroCommand(ctx, "advance", "")).getString("phase"))
        // During the break, pauseBreak answers with a pausedLeftMs value.
        assertFalse(JSONObject(TimerWidgetProvider.pomodoroCommand(ctx, "pauseBreak", "")).isNull("pausedLeftMs"))
        // end answers an empty string and returns the widget view to idle.
        assertEquals("", TimerWidgetProvider.pomodoroCommand(ctx, "end", ""))
        assertEquals("idle", s("view"))
    }
}
