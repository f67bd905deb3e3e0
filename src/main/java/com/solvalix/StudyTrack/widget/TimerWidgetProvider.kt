/*
 * Runs a home-screen study timer: widget taps, alarms and app or server commands all end up
 * changing one shared session record kept through WidgetContract (isRunning, paused, startEpochMs,
 * baseElapsedMs, targetMs, view) and an optional pomodoro cycle kept through Pomodoro. onReceive
 * dispatches broadcasts through handle under the class monitor, and pomodoroCommand and the
 * reconcile paths take the same monitor. After a change the code usually re-renders the widgets
 * through updateAll, replaces the ongoing notification, arms or cancels the timer-done and phase
 * alarms, and reports the change with emit or emitPomo. A stop appends a JSON entry to
 * pendingStops and shows a summary face, and a delayed revert later flips that face back to idle,
 * break or ready. Studied time is always baseElapsedMs plus the running segment since
 * startEpochMs.
 */
package com.solvalix.StudyTrack.widget

import i18n.LocaleHelper

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.alarm.AlarmService
import com.solvalix.StudyTrack.focussound.FocusSoundService

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Home-screen study timer. Start runs a widget-owned chronometer; Stop
 * queues the finished session into pendingStops.
 */
class TimerWidgetProvider : AppWidgetProvider() {

    /**
     * Request codes and the static entry points live here. The provider's only instance field is
     * origin, and every other piece of state is read and written through WidgetContract and
     * Pomodoro. So a throwaway instance created for one call works on the same state as the one
     * the system creates for a broadcast.
     */
    companion object {
        /** Actions whose handling keeps the broadcast alive (goAsync) until
         *  the revert and the cloud send have both finished. */
        private val SESSION_ACTIONS = setOf(
            "com.example.StudyTrack.WIDGET_START",
            "com.example.StudyTrack.WIDGET_STOP",
            "com.example.StudyTrack.WIDGET_PAUSE",
            "com.example.StudyTrack.WIDGET_RESUME",
            "com.example.StudyTrack.WIDGET_TIMER_DONE",
            "com.example.StudyTrack.WIDGET_PHASE_DONE",
            "com.example.StudyTrack.WIDGET_SKIP_BREAK",
            "com.example.StudyTrack.WIDGET_END_POMO",
        )

        /**
         * Each request code keeps one PendingIntent apart from the others. The same action with a
         * different code, such as RC_SKIP on the widget face and RC_NOTIF_SKIP in a notification,
         * gives a separate PendingIntent. Widget buttons use 10–16, notification actions 30–34,
         * the revert alarm 40, the timer-done alarm 41 and the phase alarm 42.
         */
        private const val RC_SKIP = 16
        private const val RC_NOTIF_PAUSE = 30
        private const val RC_NOTIF_RESUME = 31
        private const val RC_NOTIF_STOP = 32
        private const val RC_NOTIF_SKIP = 33
        private const val RC_NOTIF_END = 34
        private const val RC_PHASE_ALARM = 42

        /** Runs a pomodoro action for the app (origin "app"), serialized
         *  under the class monitor, and returns the resulting state as JSON
         *  (empty when no cycle is active). */
        @JvmStatic
        @Throws(JSONException::class)
        fun pomodoroCommand(context: Context, action: String, json: String): String =
            synchronized(TimerWidgetProvider::class.java) {
                // A fresh instance is enough here because all state lives in WidgetContract and
                // Pomodoro. Setting origin to "app" stamps every event this call emits with that
                // origin.
                val p = TimerWidgetProvider()
                p.origin = "app"
                // An action not listed here changes nothing, and the call only returns the current
                // state.
                when (action) {
                    "advance" -> p.advance(context)
                    "skip" -> p.skip(context)
                    "resumeBreak" -> p.resumeBreak(context)
                    "pauseBreak" -> p.pauseBreak(context)
                    "end" -> p.endPomo(context)
                    "rearm" -> p.rearm(context)
                    "notify" -> Pomodoro.load(context)?.let { st ->
                        if (!WidgetContract.bool(context, "isRunning", false)) p.postPhaseNotification(context, st)
                    }
                    "adopt" -> p.adoptPomo(context, json)
                    "clear" -> {
                        // The phase alarm is cancelled before the state is dropped, so an alarm
                        // already armed cannot later advance a cycle that no longer exists.
                        p.cancelPhaseAlarm(context)
                        Pomodoro.save(context, null)
                    }
                    "start" -> {
                        // JSON that cannot be read becomes an empty object. The config then falls
                        // back to PomoConfig.CLASSIC and no subject is stored. For example, "not
                        // json" starts a classic cycle on the current subject.
                        val o = try { JSONObject(json) } catch (e: Exception) { JSONObject() }
                        val config = PomoConfig.fromJson(o.optJSONObject("config")) ?: PomoConfig.CLASSIC
                        val subject = o.optString("subject").takeIf { it.isNotEmpty() }
                        // The subject is written only when it is non-empty, and its colour only
                        // together with a subject. A colour sent without a subject is ignored.
                        if (subject != null) {
                            WidgetContract.put(context, "subject" to subject)
                            o.optString("subjectColor").takeIf { it.isNotEmpty() }?.let {
                                WidgetContract.put(context, "subjectColor" to it)
                            }
                        }
                        // The subject write above still happens when a session is already running,
                        // but no cycle is started over that session.
                        if (!WidgetContract.bool(context, "isRunning", false)) p.startCycle(context, config)
                    }
                }
                // The empty string means no cycle is stored after the action, as after "clear" or
                // "end".
                Pomodoro.load(context)?.let { pomoJson(it) } ?: ""
            }

        /**
         * A null breakEnd or pausedLeftMs is written as JSON null, so adoptPomo's isNull checks
         * read it back as null rather than 0.
         */
        private fun pomoJson(s: PomoState): String = JSONObject()
            .put("id", s.id).put("config", s.config.toJson()).put("phase", s.phase)
            .put("done", s.done).put("breakEnd", s.breakEnd ?: JSONObject.NULL)
            .put("pausedLeftMs", s.pausedLeftMs ?: JSONObject.NULL)
            .put("since", s.since).put("seq", s.seq).toString()

        /** Points queued stops recorded against cloud run [sent] at [run]. */
        internal fun renamePendingRun(context: Context, sent: Long, run: Long) {
            // This uses the same WidgetContract lock that stop takes to append to pendingStops. A
            // rename and an append therefore cannot read the same array and overwrite each other's
            // result.
            synchronized(WidgetContract) {
                // If the stored queue cannot be parsed, the method returns without writing, and
                // the stored text is left as it is.
                val pending = try {
                    JSONArray(WidgetContract.str(context, "pendingStops", "[]"))
                } catch (e: Exception) {
                    return
                }
                var changed = false
                for (i in 0 until pending.length()) {
                    val obj = pending.optJSONObject(i)
                    // Entries without a cloudRun read as 0 here. Only entries whose cloudRun
                    // equals sent are repointed.
                    if (obj != null && obj.optLong("cloudRun", 0L) == sent) {
                        obj.put("cloudRun", run)
                        changed = true
                    }
                }
                // The queue is written back only when at least one entry changed, so a rename that
                // matches nothing writes nothing.
                if (changed) {
                    WidgetContract.put(context, "pendingStops" to pending.toString())
                }
            }
        }

        // Static forms of the lambdas below, for the Java helpers (Timer*Invoker, TimerUpdateTask).

        /** onReceive's joinRef: marks the revert join taken and hands it out. */
        @JvmStatic
        fun markRevertDone(revertTaken: kotlin.jvm.internal.Ref.BooleanRef, join: Join?): Join? {
            // The flag is set before the join is handed out, as in the lambda in onReceive. From
            // then on the caller owns the revert's done() call, and the finally block no longer
            // counts the revert itself.
            revertTaken.element = true
            return join
        }

        /** onReceive's inline cloud send callback. */
        @JvmStatic
        fun doneJoin(join: Join): Any { join.done(); return Unit }

        /** The Stop action's revert callback. */
        @JvmStatic
        fun doneHandleJoin(join: Join?): Any { join?.done(); return Unit }

        /** completeCountdown's revert callback inside onReceive. */
        @JvmStatic
        fun doneCountdownJoin(join: Join): Any { join.done(); return Unit }

        /** autoStop's revert callback inside onReceive. */
        @JvmStatic
        fun doneAutoStopJoin(join: Join): Any { join.done(); return Unit }

        /** onReceive's relay end: calls the goAsyncOnce finisher. */
        @JvmStatic
        fun invokeRevertTask(action: () -> Any?): Any { action(); return Unit }

        /** completeCountdown's revert callback outside onReceive: calls its goAsyncOnce finisher. */
        @JvmStatic
        fun invokeCountdownTask(action: () -> Any?): Any { action(); return Unit }

        /** autoStop's revert callback outside onReceive: calls its goAsyncOnce finisher. */
        @JvmStatic
        fun invokeAutoStopTask(action: () -> Any?): Any { action(); return Unit }

        /** stopNow's revert callback: nothing to release. */
        @JvmStatic
        fun noopStopNow(): Any = Unit

        /** The delayed revert that postRevert posts for [provider]. */
        @JvmStatic
        fun runPostRevert(context: Context, provider: TimerWidgetProvider, action: () -> Any?) {
            // The try/finally makes sure action runs even if the idle write or the render throws,
            // so a pending Join still gets its count and the broadcast can finish.
            try {
                // A session started during the two-second window keeps its running face. Only an
                // idle timer is flipped back.
                if (!WidgetContract.bool(context, "isRunning", false)) {
                    // idleView returns "break" or "ready" while a cycle is parked in a break or at
                    // the ready gate, so the revert does not hide a live cycle behind the plain
                    // idle face.
                    WidgetContract.put(context, "view" to provider.idleView(context))
                    provider.updateAll(context)
                }
            } finally {
                action()
            }
        }
    }

    /**
     * "widget" for the widget's own taps; "app" for actions routed in from
     * the app through [pomodoroCommand]. Sent along with every event.
     */
    private var origin = "widget"

    /**
     * Moves the stored cycle forward one step at a time until it reaches a state that waits on a
     * future time. It then arms the matching alarm and returns. After each step that changes
     * state, the loop runs again, so one call can catch up over several phases. For example, with
     * a focus block that ended long ago, the first step finishes the block. The next step finds
     * its break already over and, when afterBreak gives a focus state, starts the next block at
     * the break's end.
     */
    internal fun advance(context: Context): Boolean {
        // Becomes true once any step has changed state. reconcileCountdown passes this result on,
        // and onUpdate skips its own per-id render when it is true.
        var advanced = false
        repeat(40) { // safety bound
            // With no stored cycle, the loop stops and returns whether the earlier steps changed
            // anything.
            val s = Pomodoro.load(context) ?: return advanced
            val now = System.currentTimeMillis()
            // A running session while the cycle sits in a break or ready phase is not that cycle's
            // focus block. The cycle is dropped and the session is left alone.
            if (WidgetContract.bool(context, "isRunning", false)) {
                if (!s.isFocus) {
                    cancelPhaseAlarm(context)
                    Pomodoro.save(context, null)
                    return true
                }
                // A paused focus block never advances. Its time is frozen until resume.
                if (WidgetContract.bool(context, "paused", false)) return advanced
                val target = WidgetContract.long(context, "targetMs", 0L)
                // A running block with no target has nothing to count down to, so nothing can
                // complete here.
                if (target <= 0L) return advanced
                // Only act when the current focus target has really elapsed.
                val studied = studiedMs(context)
                // The one-second tolerance lets an alarm that fires slightly early still complete
                // the block. With a 25-minute target, 24:59.5 studied completes the block, while
                // 24:58 re-arms the done alarm for 2 s.
                if (studied < target - 1_000L) {
                    scheduleTimerDone(context, target - studied)
                    return advanced
                }
                // completeBlock stops the session and saves the break state. The next pass of the
                // loop then handles that break.
                completeBlock(context, s)
            } else {
                if (s.isFocus) {
                    // Idle during a focus phase: drop the cycle.
                    cancelPhaseAlarm(context)
                    Pomodoro.save(context, null)
                    WidgetContract.put(context, "view" to "idle")
                    updateAll(context)
                    return true
                }
                // A stale cycle ends quietly, so emitPomo sends no cloud action and no pomoCause.
                if (s.isStale(now)) {
                    endPomo(context, true)
                    return true
                }
                val end = s.breakEnd
                if (!s.isBreak || end == null || s.isBreakPaused) {
                    // Waiting to start or paused: just (re)arm a phase tick.
                    s.nextChangeAt()?.let { schedulePhaseAlarm(context, (it - now).coerceAtLeast(0L)) }
                    return advanced
                }
                // A break that ends within half a second counts as over. Otherwise the phase alarm
                // is re-armed for exactly the time left.
                if (now < end - 500) {
                    schedulePhaseAlarm(context, end - now)
                    return advanced
                }
                // afterBreak decides whether the cycle chains straight into focus or stops at the
                // ready gate.
                val next = s.afterBreak()
                if (next.isFocus) {
                    // Auto-chain into the next focus block.
                    startBlock(context, next, end, "auto")
                    // startBlock already wrote the running session. This render shows it before
                    // the alert is posted.
                    updateAll(context)
                    // The alert is shown only when the break ended less than a minute ago. A
                    // catch-up after a long sleep chains into the new block silently.
                    if (now - end < 60_000L) {
                        // The title gets the new block's number and the cycle length. The text
                        // gets the focus length in whole minutes, for example 1_500_000 ms gives
                        // 25.
                        val title = LocaleHelper.localizedContext(context)
                            .getString(R.string.pomo_focus_next_title, next.blockNumber, next.config.every)
                        val text = LocaleHelper.localizedContext(context)
                            .getString(
                                R.string.pomo_focus_next_text,
                                (next.config.focusMs / 60_000L).toInt(),
                                WidgetContract.subjectLabel(context, WidgetContract.str(context, "subject", "All")),
                            )
                        postPhaseAlert(context, title, text)
                    }
                } else {
                    // At the ready gate the cycle waits for a Start tap. The state is saved and
                    // the widget switches to the ready face.
                    Pomodoro.save(context, next)
                    WidgetContract.put(context, "view" to "ready")
                    // Clear the finished break's ongoing notification so the
                    // ready one doesn't stack beside it.
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                        ?.cancel(1064300097)
                    // The render runs before the ready notification is posted, so the widget and
                    // the notification show the same gate.
                    updateAll(context)
                    postPhaseNotification(context, next)
                    // No cause is passed, so this change goes only to the app and not to the
                    // cloud.
                    emitPomo(context)
                }
            }
            // Marks the step as done. The loop then checks at once whether the new state is itself
            // already due.
            advanced = true
        }
        // This line is reached only when all 40 passes changed state.
        return advanced
    }

    /**
     * Resumes a paused break. The rest of the break is counted from now by PomoState.resumeBreak.
     */
    internal fun resumeBreak(context: Context) {
        val s = Pomodoro.load(context) ?: return
        // Only a paused break can be resumed. Any other phase returns without a write.
        if (!s.isBreakPaused) return
        val now = System.currentTimeMillis()
        val resumed = s.resumeBreak(now)
        Pomodoro.save(context, resumed)
        // A resumed state with no breakEnd gives a delay of 0. The phase alarm then fires at once
        // and advance decides what follows.
        schedulePhaseAlarm(context, (resumed.breakEnd ?: now) - now)
        postPhaseNotification(context, resumed)
        updateAll(context)
        emitPomo(context, "resume")
    }

    /**
     * Start tap while the cycle is in a break or at the ready gate: ends it
     * and starts the next focus block at once.
     */
    internal fun skip(context: Context) {
        // While a session runs, a skip does nothing. The running session has to be stopped first.
        if (WidgetContract.bool(context, "isRunning", false)) return
        // Only break and ready phases can be skipped. A cycle in focus, or no cycle at all,
        // returns here.
        val s = Pomodoro.load(context)?.takeIf { !it.isFocus } ?: return
        val now = System.currentTimeMillis()
        // The one-off phase alert is removed, so it does not linger beside the new running
        // notification.
        cancelPhaseAlert(context)
        // The new focus block starts now with cause "skip". start then sends the cloud action
        // "skip".
        startBlock(context, s.skipToFocus(now), now, "skip")
        updateAll(context)
    }

    /**
     * Parks a running break so its remaining time stops counting down.
     */
    internal fun pauseBreak(context: Context) {
        val s = Pomodoro.load(context) ?: return
        // A break that is already paused, or any phase that is not a break, is ignored, so a
        // repeated pause tap causes no second write.
        if (!s.isBreak || s.isBreakPaused) return
        val paused = s.pauseBreak(System.currentTimeMillis())
        Pomodoro.save(context, paused)
        // The break's alarm is cancelled first. It is re-armed only if the paused state still
        // reports a next change time.
        cancelPhaseAlarm(context)
        paused.nextChangeAt()?.let {
            schedulePhaseAlarm(context, it - System.currentTimeMillis())
        }
        postPhaseNotification(context, paused)
        updateAll(context)
        emitPomo(context, "pause")
    }

    /**
     * Ends the cycle and resets the widget to idle. quiet leaves out the "end" cause for the
     * cloud.
     */
    internal fun endPomo(context: Context, quiet: Boolean = false) {
        // A cycle cannot be ended while a session runs, and there is nothing to end without a
        // stored cycle.
        if (WidgetContract.bool(context, "isRunning", false) || Pomodoro.load(context) == null) return
        cancelPhaseAlarm(context)
        Pomodoro.save(context, null)
        WidgetContract.put(context, "view" to "idle")
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(1064300097)
        // Both the ongoing break notification (cancelled just above) and the one-off phase alert
        // are removed.
        cancelPhaseAlert(context)
        updateAll(context)
        // A quiet end sends no cause along.
        emitPomo(context, if (!quiet) "end" else null)
    }

    /** Re-sync the done alarm with the stored session. */
    internal fun rearm(context: Context) {
        // Without a running session there is no done alarm to keep in sync.
        if (!WidgetContract.bool(context, "isRunning", false)) return
        // A paused session must not have a pending done alarm, so the alarm is cancelled rather
        // than re-armed.
        if (WidgetContract.bool(context, "paused", false)) {
            cancelTimerDone(context)
            return
        }
        // A zero result means no alarm is needed: no target, and either a cycle is live or no
        // auto-stop limit is set.
        val target = doneAfter(context)
        // An overdue session is clamped to a zero delay, so its alarm fires at once.
        if (target > 0L) scheduleTimerDone(context, (target - studiedMs(context)).coerceAtLeast(0L))
    }

    /**
     * Entry point for every broadcast this provider gets: taps, alarms and standard widget
     * updates.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider's own onReceive routes the standard widget actions to onUpdate,
        // onAppWidgetOptionsChanged and the other callbacks. Custom actions fall through to handle
        // below.
        super.onReceive(context, intent)
        // Only the session actions hold the broadcast open. Other actions finish when onReceive
        // returns.
        val finishBroadcast = if (intent.action in SESSION_ACTIONS) goAsyncOnce() else null
        // Finishes the broadcast once both the revert and the cloud send are done.
        val relay = finishBroadcast?.let { done -> Join(2) { done() } }
        // Set only when the action takes the revert join through joinRef. After that, the action's
        // delayed revert owns that count.
        var revertTaken = false
        try {
            // Serialize widget/alarm state mutations so a rapid double-tap
            // can't read the same snapshot and apply twice.
            synchronized(TimerWidgetProvider::class.java) {
                // The lambda marks the join as taken and hands out relay, which is null for
                // actions that do not hold the broadcast.
                handle(context, intent) {
                    revertTaken = true
                    relay
                }
            }
        } finally {
            // The finally block runs even if handle throws, so the two counts are still settled
            // and the broadcast can finish.
            if (relay != null) {
                // An action that did not take the revert join has no delayed revert to wait for,
                // so its count is given here.
                if (!revertTaken) relay.done()
                // The cloud count is settled at once when there is no key or nothing is queued.
                // When the send service starts, the count is also settled at once. Otherwise
                // sendNow settles it from its callback. For example, after a Stop tap the send
                // counts first and the revert counts two seconds later, which reaches zero and
                // finishes the broadcast.
                if (CloudTimerSender.hasKey(context) && CloudTimerSender.peek(context) != null) {
                    if (CloudTimerSendService.start(context)) {
                        relay.done()
                    } else {
                        CloudTimerSender.sendNow(context) { relay.done() }
                    }
                } else {
                    relay.done()
                }
            }
        }
    }

    /**
     * Convert a countdown or auto-stop that has already run out into a
     * stored session, or arm the done alarm for the remaining time.
     * Returns whether the session was converted.
     */
    internal fun reconcileCountdown(context: Context): Boolean {
        // Converts or re-arms a session whose time has run out while the widget process was not
        // acting on it. With a cycle stored, advance does all of this work.
        if (Pomodoro.load(context) != null) return advance(context)
        // A stopped or paused session cannot run out, so there is nothing to convert.
        if (!WidgetContract.bool(context, "isRunning", false)) return false
        if (WidgetContract.bool(context, "paused", false)) return false
        val target = WidgetContract.long(context, "targetMs", 0L)
        if (target <= 0L) {
            // Free-running: convert an auto-stop once due, else keep the
            // alarm armed.
            val cap = autoStopMs(context)
            // A zero limit means auto-stop is off. A free-running session then never converts.
            if (cap <= 0L) return false
            // For example, with a 4-hour limit and 3.5 hours studied, the alarm is armed for 30
            // minutes and the method returns false.
            val remaining = cap - studiedMs(context)
            if (remaining > 0L) {
                scheduleTimerDone(context, remaining)
                return false
            }
            autoStop(context)
            return true
        }
        // For example, with a 30-minute target and 31 minutes studied, the countdown completes.
        // With 20 minutes studied, the alarm is armed for 10 minutes instead.
        val remaining = target - studiedMs(context)
        if (remaining > 0L) {
            scheduleTimerDone(context, remaining)
            return false
        }
        completeCountdown(context)
        return true
    }

    /**
     * Ends a countdown that reached its target. The duration stop records is capped at targetMs.
     */
    private fun completeCountdown(context: Context, revertJoin: Join? = null) {
        val subject = WidgetContract.str(context, "subject", "All")
        // stop ends the session at the current time. The summary face is then rendered before the
        // alarm sound and the done notification.
        stop(context)
        focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_STOP")
        updateAll(context)
        // The alarm sound plays only when enabled. A failure to start its service is swallowed so
        // the notification and the revert still happen.
        if (WidgetContract.bool(context, "alarmEnabled", false)) {
            try {
                AlarmService.start(context, WidgetContract.str(context, "ringtoneUri", ""), subject, true)
            } catch (e: Exception) { }
        }
        postCountdownDoneNotification(context, subject)
        WidgetContract.updateAllWidgets(context)
        // Two reverts are set up: the alarm is delivered through the system, and the handler post
        // runs in this process after two seconds.
        scheduleRevert(context)
        // With a join from onReceive, the revert settles that join. Otherwise goAsyncOnce is
        // called here and its result is invoked once the revert has run.
        if (revertJoin != null) postRevert(context) { revertJoin.done() } else goAsyncOnce().apply { postRevert(context) { this() } }
    }

    /**
     * A free-running (untimed) session hit its auto-stop limit: stop it at
     * the limit and post the alert.
     */
    private fun autoStop(context: Context, revertJoin: Join? = null) {
        // Stops a free-running session at its limit and posts the auto-stopped alert.
        val subject = WidgetContract.str(context, "subject", "All")
        val cap = autoStopMs(context)
        val raw = studiedMs(context)
        // The stop time is moved back to the moment the limit was reached. With a 4-hour limit and
        // 4 h 10 min studied, at is now minus 10 minutes, so stop records exactly 4 hours.
        // pomoBlock = false also drops any stored cycle.
        stop(context, System.currentTimeMillis() - (raw - cap).coerceAtLeast(0L), pomoBlock = false)
        focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_STOP")
        updateAll(context)
        // Integer division gives whole hours, so a 90-minute limit is shown as 1.
        postAutoStoppedNotification(context, (cap / 3_600_000L).toInt())
        WidgetContract.updateAllWidgets(context)
        scheduleRevert(context)
        if (revertJoin != null) postRevert(context) { revertJoin.done() } else goAsyncOnce().apply { postRevert(context) { this() } }
    }

    /** Time a running session may accumulate before the done alarm: the
     *  countdown target, else the auto-stop limit outside a cycle. */
    private fun doneAfter(context: Context): Long {
        // A countdown target always takes precedence over the auto-stop limit.
        val target = WidgetContract.long(context, "targetMs", 0L)
        if (target > 0L) return target
        // Inside a cycle, a session without a target gets no done alarm at all.
        if (Pomodoro.load(context) != null) return 0L
        return autoStopMs(context)
    }

    /**
     * A missing key reads as 0, which everywhere means the auto-stop is off.
     */
    private fun autoStopMs(context: Context): Long =
        WidgetContract.long(context, "autoStopMs", 0L)

    /**
     * Dispatch one widget action. [joinRef] hands out the revert join and
     * marks it as taken by the action.
     */
    private fun handle(context: Context, intent: Intent, joinRef: () -> Join?) {
        // An action not listed here is ignored. A return inside a branch leaves handle, not just
        // that branch.
        when (intent.action) {
            "com.example.StudyTrack.WIDGET_START" -> {
                // Already running: ignore stray starts.
                if (WidgetContract.bool(context, "isRunning", false)) return

                // A stored cycle, which is always in break or ready here because nothing runs, is
                // skipped into focus. Pomodoro mode starts a new cycle, and anything else starts a
                // plain session now.
                if (Pomodoro.load(context) != null) skip(context)
                else if (Pomodoro.widgetMode(context)) startCycle(context, Pomodoro.widgetConfig(context))
                else start(context, System.currentTimeMillis())
                updateAll(context)
            }
            "com.example.StudyTrack.WIDGET_STOP" -> {
                // Ignored when nothing is running.
                if (!WidgetContract.bool(context, "isRunning", false)) return
                // stopAndRefresh records the session and arms the revert alarm. The handler revert
                // below settles the join after two seconds.
                stopAndRefresh(context)
                // joinHold is null when the broadcast is not held, and then the revert has nothing
                // to settle.
                val joinHold = joinRef(); postRevert(context) { joinHold?.done() }
            }
            "com.example.StudyTrack.WIDGET_TIMER_DONE" -> {
                // Guard against a stray or duplicate broadcast: only act once
                // the stored session really is at (or past) its target.
                if (!WidgetContract.bool(context, "isRunning", false)) return
                // The same one-second tolerance as advance applies. An alarm that fires a moment
                // early still completes the target.
                val target = WidgetContract.long(context, "targetMs", 0L)
                if (target > 0L && studiedMs(context) >= target - 1_000L) {
                    val pomo = Pomodoro.load(context)
                    // A cycle's focus block goes through advance, which does not take the join.
                    // onReceive's finally block then counts the revert itself.
                    if (pomo != null && pomo.isFocus) advance(context)
                    else {
                        val joinHold = joinRef()
                        // A plain countdown takes the join, so the broadcast stays open until its
                        // delayed revert has run.
                        completeCountdown(context, joinHold)
                    }
                } else if (target <= 0L && Pomodoro.load(context) == null) {
                    // Free-running session at its auto-stop limit.
                    val cap = autoStopMs(context)
                    // With a 4-hour limit, the session stops from 3:59:59 studied. An earlier or
                    // duplicate alarm does nothing.
                    if (cap > 0L && studiedMs(context) >= cap - 1_000L) {
                        val joinHold = joinRef()
                        autoStop(context, joinHold)
                    }
                }
            }
            "com.example.StudyTrack.WIDGET_PHASE_DONE" -> {
                // The phase alarm only triggers advance, which reads the stored cycle and works
                // out what is due.
                advance(context)
            }
            "com.example.StudyTrack.WIDGET_CYCLE" -> {
                // Disabled while running.
                if (WidgetContract.bool(context, "isRunning", false)) return
                // Changing the subject is allowed only while idle, so a running session keeps the
                // subject it started with.
                cycleSubject(context)
                updateAll(context)
            }
            "com.example.StudyTrack.WIDGET_CYCLE_TIMER" -> {
                // Disabled while running or while a cycle is live.
                if (WidgetContract.bool(context, "isRunning", false) || Pomodoro.load(context) != null) return
                // Changing the preset is refused during a live cycle, because the cycle writes
                // targetMs itself.
                cycleTimer(context)
                updateAll(context)
            }
            "com.example.StudyTrack.WIDGET_SYNC_NOTIFICATION" -> {
                // Post, update or cancel the timer notification as the sender asks.
                val subject = intent.getStringExtra("subject") ?: "All"
                // A missing targetMs reads as 0, which posts the count-up form of the
                // notification.
                val target = intent.getLongExtra("targetMs", 0L)
                if (intent.getBooleanExtra("cancel", false)) {
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                        ?.cancel(1064300097)
                } else if (intent.getBooleanExtra("paused", false)) {
                    postPausedNotification(context, subject, intent.getLongExtra("elapsedMs", 0L), target)
                } else {
                    postRunningNotification(context, subject, intent.getLongExtra("startEpochMs", 0L), target)
                }
            }
            "com.example.StudyTrack.WIDGET_REVERT" -> {
                // This is the same check as runPostRevert: a session started since the stop keeps
                // its running face.
                if (!WidgetContract.bool(context, "isRunning", false)) {
                    WidgetContract.put(context, "view" to idleView(context))
                    updateAll(context)
                }
            }
            "com.example.StudyTrack.WIDGET_PAUSE" -> if (WidgetContract.bool(context, "isRunning", false)) {
                pause(context)
                updateAll(context)
                focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_TIMER_PAUSE")
            } else pauseBreak(context)
            "com.example.StudyTrack.WIDGET_RESUME" -> if (WidgetContract.bool(context, "isRunning", false)) {
                resume(context)
                updateAll(context)
                focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_TIMER_RESUME")
            } else resumeBreak(context)
            "com.example.StudyTrack.WIDGET_SKIP_BREAK" -> skip(context)
            "com.example.StudyTrack.WIDGET_END_POMO" -> endPomo(context)
            "com.example.StudyTrack.WIDGET_REFRESH_NOTIFICATION" -> {
                // Refresh the timer notification, but only while it is showing.
                if (WidgetContract.bool(context, "isRunning", false) && isTimerNotificationShowing(context)) {
                    // The notification is rebuilt from stored state. A dismissed notification
                    // stays dismissed because of the showing check above.
                    val subject = WidgetContract.str(context, "subject", "All")
                    val target = WidgetContract.long(context, "targetMs", 0L)
                    // The running form is given now minus the studied time as its start, so its
                    // chronometer includes segments from before earlier pauses.
                    val elapsed = studiedMs(context)
                    if (WidgetContract.bool(context, "paused", false))
                        postPausedNotification(context, subject, elapsed, target)
                    else
                        postRunningNotification(
                            context,
                            subject,
                            System.currentTimeMillis() - elapsed,
                            target,
                        )
                }
            }
        }
    }

    /**
     * Moves the widget to the next subject in the stored list and picks up that subject's colour.
     */
    private fun cycleSubject(context: Context) {
        val subjects = JSONArray(
            WidgetContract.str(context, "subjects", """["All"]"""),
        )
        // An empty list leaves the subject unchanged.
        if (subjects.length() == 0) return
        // With no stored subject, the first entry of the list counts as the current one.
        val current = WidgetContract.str(context, "subject", subjects.optString(0, "All"))
        var index = 0
        // The last match wins. A subject missing from the list keeps index 0, so the next tap
        // moves to the second entry.
        for (i in 0 until subjects.length()) if (subjects.optString(i) == current) index = i
        // The index wraps around. For ["All","Math","Art"] with "Art" current, index 2 gives (2 +
        // 1) % 3 = 0, which is "All".
        val next = subjects.optString((index + 1) % subjects.length(), "All")
        // A subject with no stored colour falls back to the default blue.
        val colors = JSONObject(WidgetContract.str(context, "subjectColors", "{}"))
        WidgetContract.put(
            context,
            "subject" to next,
            "subjectColor" to colors.optString(next, "#5a80f5"),
        )
    }

    /**
     * Act on the server's current timer state: adopt a session running
     * elsewhere (start, pause, resume) or a stop made elsewhere, then the
     * server's pomodoro state. Ignored unless the version is newer than the
     * last one applied.
     */
    internal fun applyServerState(context: Context, data: Map<String, String>) {
        // Server state is applied only when a cloud key is present.
        if (!CloudTimerSender.hasKey(context)) return
        val v = data["v"]?.toLongOrNull() ?: return
        // A version equal to or older than the last one applied is dropped. The default of -1 lets
        // version 0 through the first time.
        if (v <= WidgetContract.long(context, "cloudVersion", -1L)) return
        val serverNow = data["serverNow"]?.toLongOrNull() ?: return
        // Server time equals local time plus offset. If no stored offset exists, a rough one is
        // taken from serverNow against the local clock.
        val offset = CloudTimerSender.clockOffset(context) ?: (serverNow - System.currentTimeMillis())
        // The version is stored before anything else, so a re-delivery of the same state is
        // dropped even if the work below throws.
        WidgetContract.put(context, "cloudVersion" to v)
        val prevRun = WidgetContract.bool(context, "isRunning", false)
        val sessionStart = data["sessionStart"]?.toLongOrNull()
        // An idle status, or one without a session start, means no session runs on the server. A
        // local session is folded into a stop, then the server's cycle is applied.
        if (data["status"] == "idle" || sessionStart == null) {
            // A stop made elsewhere: fold it into a local session.
            if (prevRun) {
                stopFromServer(context, data)
            }
            applyServerPomo(context, data, offset)
            return
        }
        val subject = data["subject"]?.takeIf { it.isNotEmpty() } ?: "All"
        val targetMs = data["targetMs"]?.toLongOrNull() ?: 0L
        val elapsedBefore = data["elapsedBefore"]?.toLongOrNull() ?: 0L
        val paused = data["status"] == "paused"
        val cloudRun = WidgetContract.long(context, "cloudRun", 0L)
        // The run already shown here (same session start, or not yet tied to one).
        val sameRun = prevRun && (cloudRun == 0L || abs(cloudRun - sessionStart) < 2_000L)
        // The same run in the same paused state needs no change. It only gets tied to the server's
        // session start if it was not tied yet. For example, cloudRun 1_000_000 and sessionStart
        // 1_001_500 differ by 1 500 ms, which counts as the same run.
        if (sameRun && paused == WidgetContract.bool(context, "paused", false)) {
            if (cloudRun == 0L) {
                WidgetContract.put(context, "cloudRun" to sessionStart)
            }
            return
        }
        // The server's cycle is adopted before the session is written, so doneAfter and the
        // notification below see the new cycle.
        applyServerPomo(context, data, offset)
        val now = System.currentTimeMillis()
        // A paused session starts its frozen segment now. A running one starts at the server's run
        // start shifted onto the local clock and capped at now. For example, with an offset of 3
        // 000 ms, a server runStartedAt of 100_000 becomes 97_000 locally.
        val startLocal = if (paused) {
            now
        } else {
            val runStartedAt = data["runStartedAt"]?.toLongOrNull() ?: serverNow
            (runStartedAt - offset).coerceAtMost(now)
        }
        // The adopted session overwrites the local one. pendingActionSeq is bumped just as for a
        // local start, pause or resume.
        WidgetContract.put(
            context,
            "isRunning" to "true",
            "paused" to paused.toString(),
            "startEpochMs" to startLocal,
            "baseElapsedMs" to elapsedBefore,
            "subject" to subject,
            "targetMs" to targetMs,
            "view" to "running",
            "pendingActionSeq" to WidgetContract.long(context, "pendingActionSeq", 0L) + 1L,
        )
        // Only a new run gets the new cloud ids and a session start shifted onto the local clock.
        // The same run keeps what it already has.
        if (!sameRun) {
            WidgetContract.put(
                context,
                "cloudRun" to sessionStart,
                "cloudRunLocal" to startLocal,
                "sessionStartEpochMs" to (sessionStart - offset).coerceAtMost(now),
            )
        }

        // Any done alarm from the previous state is cleared before it is re-armed for the adopted
        // one.
        cancelTimerDone(context)
        if (paused) {
            postPausedNotification(context, subject, elapsedBefore, targetMs)
        } else {
            val doneAfter = doneAfter(context)
            if (doneAfter > 0L) {
                // The alarm delay is the allowed time minus what was studied before this run minus
                // how long it has run. For example, a 25-minute target with 10 minutes before and
                // a run started 5 minutes ago gives an alarm in 10 minutes.
                scheduleTimerDone(context, doneAfter - elapsedBefore - (now - startLocal))
            }
            // The notification's start is moved back by elapsedBefore, so its clock shows the
            // whole studied time.
            postRunningNotification(context, subject, startLocal - elapsedBefore, targetMs)
        }
        updateAll(context)

        // The same run with a changed pause state becomes a pause or resume event. toCloud = false
        // keeps the change from being sent back to the server.
        if (sameRun) {
            if (paused) {
                focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_TIMER_PAUSE")
                emit(context, "pause", subject, startLocal, elapsedBefore, targetMs, toCloud = false)
                return
            }
            focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_TIMER_RESUME")
            emit(context, "resume", subject, startLocal, elapsedBefore, targetMs, toCloud = false)
            return
        }
        // A new run is reported as a start with zero duration. A paused one then also gets a pause
        // event carrying its studied time.
        emit(context, "start", subject, startLocal, 0L, targetMs, toCloud = false)
        if (paused) {
            emit(context, "pause", subject, startLocal, elapsedBefore, targetMs, toCloud = false)
        }
    }

    /**
     * Adopt the server's pomodoro state, or drop the local cycle when the
     * server no longer has one for the id adopted before.
     */
    private fun applyServerPomo(context: Context, data: Map<String, String>, offset: Long) {
        // A missing pomoPhase leaves the local cycle untouched. An empty one means the server has
        // no cycle.
        val phase = data["pomoPhase"] ?: return
        if (phase.isEmpty()) {
            // A local cycle is dropped only when it was adopted from the server before. A cycle
            // started on this device alone is kept.
            if (WidgetContract.long(context, "pomoServerId", 0L) > 0L) {
                WidgetContract.put(context, "pomoServerId" to 0L)
                adoptPomo(context, "")
            }
            return
        }
        // The server id is stored whenever one is sent, so a later empty phase can tell that this
        // cycle came from the server.
        data["pomoId"]?.toLongOrNull()?.let { WidgetContract.put(context, "pomoServerId" to it) }
        // Server timestamps shifted onto the local clock.
        fun local(k: String): Long? = data[k]?.toLongOrNull()?.minus(offset)
        // The JSON has the same shape as pomoJson and is read back by adoptPomo. Missing config
        // values fall back to PomoConfig.CLASSIC one by one, and autoStart is true unless pomoAuto
        // is "0".
        val json = JSONObject()
            .put("id", local("pomoId") ?: 0L)
            .put("config", JSONObject()
                .put("focusMs", data["pomoFocusMs"]?.toLongOrNull() ?: PomoConfig.CLASSIC.focusMs)
                .put("shortMs", data["pomoShortMs"]?.toLongOrNull() ?: PomoConfig.CLASSIC.shortMs)
                .put("longMs", data["pomoLongMs"]?.toLongOrNull() ?: PomoConfig.CLASSIC.longMs)
                .put("every", data["pomoEvery"]?.toIntOrNull() ?: PomoConfig.CLASSIC.every)
                .put("autoStart", data["pomoAuto"] != "0"))
            .put("phase", phase)
            .put("done", data["pomoDone"]?.toIntOrNull() ?: 0)
            .put("breakEnd", local("pomoBreakEnd") ?: JSONObject.NULL)
            .put("pausedLeftMs", data["pomoPausedLeftMs"]?.toLongOrNull() ?: JSONObject.NULL)
            .put("since", local("pomoSince") ?: System.currentTimeMillis())
            .put("seq", data["pomoSeq"]?.toLongOrNull() ?: 0L)
            .toString()
        // adoptPomo ends the cycle if this JSON has no readable config.
        adoptPomo(context, json)
    }

    /** A session stopped elsewhere: end it here, using the server's studied
     *  time when the stop is for the run this device adopted. */
    private fun stopFromServer(context: Context, data: Map<String, String> = emptyMap()) {
        // The subject is read before the reset below. The stop and its events keep the subject the
        // session ran on.
        val subject = WidgetContract.str(context, "subject", "All")
        val ownRun = WidgetContract.long(context, "cloudRun", 0L)
        val stoppedRun = data["stoppedRun"]?.toLongOrNull()
        val studied = data["studiedSec"]?.toLongOrNull()
        // The server's studied seconds are used only when the stop names this device's run, within
        // 2 s. Otherwise the local studied time counts. For example, studiedSec 1500 gives
        // 1_500_000 ms.
        val durationMs = if (studied != null && stoppedRun != null && ownRun > 0L &&
            abs(ownRun - stoppedRun) < 2_000L
        ) studied * 1000 else studiedMs(context)
        // The recorded time is capped at the countdown target, just as in stop.
        val target = WidgetContract.long(context, "targetMs", 0L)
        cancelTimerDone(context)
        // A stop made elsewhere is recorded in cloudStops, not in pendingStops.
        rememberCloudStop(context, subject, if (target > 0L) min(durationMs, target) else durationMs)
        // The session is cleared and the summary face shown, the same reset stop performs. This
        // one also zeroes startEpochMs.
        WidgetContract.put(
            context,
            "isRunning" to "false",
            "paused" to "false",
            "baseElapsedMs" to 0L,
            "startEpochMs" to 0L,
            "sessionStartEpochMs" to 0L,
            "targetMs" to 0L,
            "view" to "summary",
            "lastSessionDurationMs" to (if (target > 0L) min(durationMs, target) else durationMs),
            "lastSessionSubject" to subject,
            "cloudRun" to 0L,
            "cloudRunLocal" to 0L,
            "pendingActionSeq" to WidgetContract.long(context, "pendingActionSeq", 0L) + 1L,
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(1064300097)
        focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_STOP")
        updateAll(context)
        WidgetContract.updateAllWidgets(context)
        scheduleRevert(context)
        // The stop event is not sent to the cloud, since the stop came from there.
        emit(context, "stop", subject, 0L, durationMs, target, toCloud = false)
    }

    /** Remember a stop of a cloud run (kept for two days) in cloudStops. */
    private fun rememberCloudStop(context: Context, subject: String, studiedMs: Long) {
        // Records one stop of the adopted cloud run. Stops under 5 s, or stops not tied to a run,
        // are not recorded.
        val run = WidgetContract.long(context, "cloudRun", 0L)
        if (run > 0L && studiedMs >= 5_000L) {
            val now = System.currentTimeMillis()
            // The stored session start is used when it lies in 1..now. Otherwise the run id is
            // shifted by the stored offset and capped at now.
            val startMs = WidgetContract.long(context, "sessionStartEpochMs", 0L).takeIf { it in 1L..now }
                ?: (run - WidgetContract.long(context, "cloudOffsetMs", 0L)).coerceAtMost(now)
            // An unreadable list starts empty.
            val stops = try {
                JSONArray(WidgetContract.str(context, "cloudStops", "[]"))
            } catch (e: Exception) {
                JSONArray()
            }
            val kept = JSONArray()
            for (i in 0 until stops.length()) {
                val obj = stops.optJSONObject(i)
                // Earlier entries for the same run are dropped so the new one replaces them.
                // Entries that ended more than two days (172_800_000 ms) ago are dropped as well.
                if (obj != null && obj.optLong("run") != run && now - obj.optLong("endMs") < 172_800_000L) {
                    kept.put(obj)
                }
            }
            // The kept list goes through WidgetDb.unsyncedCloudStops before the new entry is
            // appended.
            val merged = WidgetDb.unsyncedCloudStops(context, kept)
            merged.put(
                JSONObject().put("run", run).put("subject", subject).put("durationSec", studiedMs / 1000)
                    .put("startMs", startMs).put("endMs", now),
            )
            WidgetContract.put(context, "cloudStops" to merged.toString())
        }
    }

    /**
     * Freezes a running session by folding its current segment into baseElapsedMs.
     */
    private fun pause(context: Context) {
        if (!WidgetContract.bool(context, "isRunning", false)) return
        if (WidgetContract.bool(context, "paused", false)) return
        val startEpoch = WidgetContract.long(context, "startEpochMs", 0L)
        val now = System.currentTimeMillis()
        val baseElapsed = WidgetContract.long(context, "baseElapsedMs", 0L)
        // A missing segment start adds nothing. The delta is clamped at zero if the clock has
        // moved backwards.
        val delta = if (startEpoch > 0L) (now - startEpoch).coerceAtLeast(0L) else 0L
        // For example, a base of 10 minutes plus a segment that started 5 minutes ago gives a new
        // base of 15 minutes.
        val newBase = baseElapsed + delta
        WidgetContract.put(
            context,
            "paused" to "true",
            "baseElapsedMs" to newBase,
            "pendingActionSeq" to WidgetContract.long(context, "pendingActionSeq", 0L) + 1L,
        )
        val target = WidgetContract.long(context, "targetMs", 0L)
        cancelTimerDone(context) // frozen: no done alarm while paused
        postPausedNotification(context, WidgetContract.str(context, "subject", "All"), newBase, target)
        // The event carries the segment start and the folded total. Because it is sent after the
        // write, its baseElapsedMs extra also shows the new base.
        emit(
            context,
            action = "pause",
            subject = WidgetContract.str(context, "subject", "All"),
            startEpochMs = startEpoch,
            durationMs = newBase,
            targetMs = target,
        )
    }

    /**
     * Starts a new segment for a paused session.
     */
    private fun resume(context: Context) {
        if (!WidgetContract.bool(context, "isRunning", false)) return
        if (!WidgetContract.bool(context, "paused", false)) return
        val now = System.currentTimeMillis()
        val baseElapsed = WidgetContract.long(context, "baseElapsedMs", 0L)
        // New active segment starts "now"; studiedMs() adds baseElapsed back.
        WidgetContract.put(
            context,
            "paused" to "false",
            "startEpochMs" to now,
            "pendingActionSeq" to WidgetContract.long(context, "pendingActionSeq", 0L) + 1L,
        )
        val target = WidgetContract.long(context, "targetMs", 0L)
        val done = doneAfter(context)
        // The alarm delay is the allowed time minus the frozen base. A 25-minute target with 15
        // minutes studied gives 10 minutes. Inside a cycle with no target, doneAfter is 0 and no
        // alarm is armed.
        if (done > 0L) scheduleTimerDone(context, (done - baseElapsed).coerceAtLeast(0L))
        // The notification's start is moved back by the base, so its clock continues from the
        // studied total.
        postRunningNotification(context, WidgetContract.str(context, "subject", "All"), now - baseElapsed, target)
        emit(
            context,
            action = "resume",
            subject = WidgetContract.str(context, "subject", "All"),
            startEpochMs = now,
            durationMs = baseElapsed,
            targetMs = target,
        )
    }

    /**
     * Starts a session at at, which startBlock may set in the past. targetMs must already be
     * written by the caller.
     */
    private fun start(context: Context, at: Long = System.currentTimeMillis(), pomoCause: String? = null) {
        val subject = WidgetContract.str(context, "subject", "All")
        val targetMs = WidgetContract.long(context, "targetMs", 0L)
        // A fresh session has a zero base. The segment start and the session start are both at.
        WidgetContract.put(
            context,
            "isRunning" to "true",
            "startEpochMs" to at,
            "sessionStartEpochMs" to at,
            "baseElapsedMs" to 0L,
            "paused" to "false",
            "view" to "running",
            "pendingActionSeq" to
                (WidgetContract.long(context, "pendingActionSeq", 0L) + 1L),
        )
        postRunningNotification(context, subject, at, targetMs)
        val done = doneAfter(context)
        if (done > 0L) {
            // Alarm fires at session start + the allowed time.
            val remaining = done - (System.currentTimeMillis() - at).coerceAtLeast(0L)
            scheduleTimerDone(context, remaining)
        }
        // Cycle starts are reported with their cause and queue no app events. "cycle" sends the
        // cloud action "start", while "skip" and "auto" both send "skip".
        if (pomoCause != null) {
            emit(context, "start", subject, at, 0L, targetMs,
                cloudAction = if (pomoCause == "cycle") "start" else "skip",
                pomoCause = pomoCause)
            return
        }
        // Only a session started from a widget tap, and not one started by a cycle, queues this
        // event.
        WidgetContract.queueEvent(context, "session_started_widget")
        // queueEvent appends under the lock the app's drain takes; "at" is the session start.
        if (targetMs > 0L) {
            WidgetContract.queueEvent(context, "manual_timer_started_widget",
                "minutes" to targetMs / 60_000L, "at" to at)
        }
        emit(context, "start", subject, at, 0L, targetMs)
    }

    /**
     * Ends the running session at at. It records the session in pendingStops and resets the stored
     * session.
     */
    private fun stop(context: Context, at: Long = System.currentTimeMillis(), pomoBlock: Boolean = false) {
        val startEpoch = WidgetContract.long(context, "startEpochMs", 0L)
        val baseElapsed = WidgetContract.long(context, "baseElapsedMs", 0L)
        val isPaused = WidgetContract.bool(context, "paused", false)
        val target = WidgetContract.long(context, "targetMs", 0L)
        // The session is over: drop the done alarm so it can't fire later.
        cancelTimerDone(context)
        // A paused session has no running segment, so its base is its whole duration.
        val active = if (!isPaused && startEpoch > 0L) (at - startEpoch).coerceAtLeast(0L) else 0L
        var duration = baseElapsed + active
        // Never record more than the countdown target, or for untimed runs
        // the auto-stop limit.
        val cap = autoStopMs(context)
        // For example, a 25-minute target with 27 minutes studied records 25 minutes. A
        // free-running session with a 4-hour limit records at most 4 hours.
        if (target > 0L) duration = min(duration, target)
        else if (cap > 0L) duration = min(duration, cap)
        val subject = WidgetContract.str(context, "subject", "All")

        // Queue only sessions of at least 5 s.
        if (duration >= 5_000L) {
            val sessionStart = WidgetContract.long(context, "sessionStartEpochMs", 0L)
            // The start is the stored session start when it lies in 1..at. Otherwise the current
            // segment start is used, or at itself as the last choice.
            val startMs = if (sessionStart in 1..at) sessionStart
                else if (startEpoch > 0) startEpoch else at
            val obj = JSONObject()
                .put("subject", subject)
                .put("durationSec", duration / 1000)
                .put("startMs", startMs)
                .put("endMs", at)
            // Only a focus block of a cycle gets cycle flags. pomodoro is set when PomoState
            // judges the duration a full block.
            val pomo = Pomodoro.load(context)
            if (pomo != null && pomo.isFocus) {
                if (pomoBlock) obj.put("pomoBlock", true)
                if (pomo.isFullBlock(duration)) obj.put("pomodoro", 1)
            }
            // The cloud run is attached only when a key is present, together with the offset in
            // use for it.
            val cloudRun = WidgetContract.long(context, "cloudRun", 0L)
            if (cloudRun > 0L && CloudTimerSender.hasKey(context)) {
                obj.put("cloudRun", cloudRun)
                    .put("cloudOffsetMs", WidgetContract.long(context, "cloudOffsetMs", 0L))
            }
            // Locked so concurrent stops can't lose each other's queued entries.
            synchronized(WidgetContract) {
                val pending = try { JSONArray(WidgetContract.str(context, "pendingStops", "[]")) } catch (e: Exception) { JSONArray() }
                pending.put(obj)
                WidgetContract.put(context, "pendingStops" to pending.toString())
            }
        }

        // The session is reset and the summary face selected. subject and startEpochMs are not
        // cleared by this write.
        WidgetContract.put(
            context,
            "isRunning" to "false",
            "paused" to "false",
            "baseElapsedMs" to 0L,
            "targetMs" to 0L,
            "view" to "summary",
            "lastSessionDurationMs" to duration,
            "lastSessionSubject" to subject,
            "sessionStartEpochMs" to 0L,
            "cloudRun" to 0L,
            "cloudRunLocal" to 0L,
            "pendingActionSeq" to WidgetContract.long(context, "pendingActionSeq", 0L) + 1L,
        )

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(1064300097)

        // A plain stop drops the cycle. completeBlock passes pomoBlock = true so the cycle
        // survives into its break.
        if (!pomoBlock) {
            val pomo = Pomodoro.load(context)
            if (pomo != null) { cancelPhaseAlarm(context); Pomodoro.save(context, null) }
        }

        // A finished cycle block is not sent to the cloud from here.
        emit(
            context,
            action = "stop",
            subject = subject,
            startEpochMs = startEpoch,
            durationMs = duration,
            targetMs = target,
            toCloud = !pomoBlock,
        )
    }

    /** Starts the focus block [state] at [at]. */
    private fun startBlock(context: Context, state: PomoState, at: Long, cause: String) {
        // The phase alarm is cancelled first, so a stale break alarm cannot fire during the new
        // block. targetMs is written before start because start and doneAfter read it.
        cancelPhaseAlarm(context)
        Pomodoro.save(context, state)
        WidgetContract.put(context, "targetMs" to state.config.focusMs)
        start(context, at, pomoCause = cause)
    }

    /** A cycle's focus block counted to zero: stop it at its true end and
     *  move the cycle on to the break. The alarm and alerts only fire when
     *  the block ended less than a minute ago. */
    private fun completeBlock(context: Context, state: PomoState) {
        // Ends a cycle's focus block at its real end time and moves the cycle into its break.
        val subject = WidgetContract.str(context, "subject", "All")
        val target = WidgetContract.long(context, "targetMs", 0L)
        // For example, a 25-minute target with 27 minutes studied gives an overrun of 2 minutes.
        // endAt is then now minus 2 minutes, and stop records 25 minutes.
        val overrun = (studiedMs(context) - target).coerceAtLeast(0L)
        val endAt = System.currentTimeMillis() - overrun
        stop(context, endAt, pomoBlock = true)
        focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_STOP")

        // The break is counted from the block's real end, not from now. A late alarm therefore
        // shortens the break by the overrun.
        val next = state.afterFocus(endAt)
        // This replaces the cycle that stop kept. The view is then changed from the summary face
        // to the break face.
        Pomodoro.save(context, next)
        WidgetContract.put(
            context,
            "view" to "break",
        )
        updateAll(context)
        WidgetContract.updateAllWidgets(context)
        // Sound, alert and break notification are skipped after a long overrun. A late catch-up
        // stays silent.
        if (overrun < 60_000L) {
            if (WidgetContract.bool(context, "alarmEnabled", false)) {
                try {
                    AlarmService.start(context, WidgetContract.str(context, "ringtoneUri", ""), subject, true)
                } catch (e: Exception) { }
            }
            val ld = LocaleHelper.localizedContext(context)
            val title = ld.getString(R.string.pomo_focus_done_title)
            // The break minutes are rounded down and shown as at least 1, so a break with 30 s
            // left reads 1.
            val text = ld.getString(
                R.string.pomo_focus_done_text,
                (next.breakLeftMs(System.currentTimeMillis()) / 60_000L).coerceAtLeast(1L).toInt(),
            )
            postPhaseAlert(context, title, text)
            postPhaseNotification(context, next)
        }
    }

    /** Starts a new pomodoro cycle with [config]. */
    internal fun startCycle(context: Context, config: PomoConfig) {
        // The cycle is saved before start because emit loads its config for the "cycle" cloud
        // action. targetMs is set so start arms the focus alarm.
        val at = System.currentTimeMillis()
        Pomodoro.save(context, PomoState.startCycle(config, at))
        WidgetContract.put(context, "targetMs" to config.focusMs)
        cancelPhaseAlert(context)
        start(context, at, pomoCause = "cycle")
        updateAll(context)
    }

    /** Steps the idle face through the timer presets; one step past the
     *  last preset switches to pomodoro mode, and the next step leaves it. */
    private fun cycleTimer(context: Context) {
        // In pomodoro mode the next tap leaves it and clears the target, which shows the plain
        // idle face.
        if (Pomodoro.widgetMode(context)) {
            WidgetContract.put(
                context,
                "pomoMode" to "",
                "targetMs" to 0L,
            )
            return
        }
        val presets = WidgetContract.TIMER_PRESETS_MIN
        // The current target is matched as whole minutes. A target that matches no preset counts
        // as index 0, so the next tap moves to the second preset.
        val i = presets.indexOf((WidgetContract.long(context, "targetMs", 0L) / 60000).toInt()).coerceAtLeast(0)
        // One step past the last preset switches to pomodoro mode. The modulo never wraps, because
        // the last index is handled here.
        if (i == presets.size - 1) {
            WidgetContract.put(
                context,
                "pomoMode" to "1",
                "targetMs" to 0L,
            )
        } else WidgetContract.put(
            context,
            "targetMs" to presets[(i + 1) % presets.size] * 60_000L,
        )
    }

    /**
     * Immediate synchronous stop; returns false when nothing was running.
     */
    fun stopNow(context: Context): Boolean {
        // Stops at once from outside a broadcast and reports whether a session was running.
        if (!WidgetContract.bool(context, "isRunning", false)) return false
        stopAndRefresh(context)
        // There is no broadcast to finish, so the revert's callback does nothing.
        postRevert(context) {}
        return true
    }

    /**
     * The state is stopped before anything renders, so the render already sees the summary face.
     * The revert alarm is armed last.
     */
    private fun stopAndRefresh(context: Context) {
        stop(context, System.currentTimeMillis())
        updateAll(context)
        focusSound(context, "com.example.StudyTrack.FOCUS_SOUND_STOP")
        WidgetContract.updateAllWidgets(context)
        scheduleRevert(context)
    }

    /** Arm the 2 s alarm that flips the summary face back to idle. */
    private fun scheduleRevert(context: Context) {
        // The same action and request code give the same PendingIntent each time, so a later stop
        // replaces a revert alarm that is still pending.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, TimerWidgetProvider::class.java).setAction("com.example.StudyTrack.WIDGET_REVERT")
        val pi = PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2_000, pi)
    }

    /** Reverts the face to its idle view after 2 s unless a session is
     *  running again, then calls [done]. */
    private fun postRevert(context: Context, done: () -> Unit) {
        // The post runs on the main looper. runPostRevert calls done in its finally block, so the
        // callback runs even if the revert fails.
        Handler(Looper.getMainLooper()).postDelayed({ runPostRevert(context, this, done) }, 2000L)
    }

    // --- Rendering ---------------------------------------------------------

    private fun renderTo(context: Context, manager: AppWidgetManager, id: Int) {
        // 250 × 110 dp are passed as the width and height fallbacks when the options give no size.
        val options = manager.getAppWidgetOptions(id)
        // The portrait size is used because buildViews scales text and buttons from it.
        val height = WidgetContract.portraitHeightDp(options, 110)
        manager.updateAppWidget(
            id,
            buildViews(context, WidgetContract.portraitWidthDp(options, 250), height),
        )
    }

    /**
     * Every instance of this provider is rendered, and then the compact provider's widgets, so
     * both kinds show the same session.
     */
    private fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (id in manager.getAppWidgetIds(ComponentName(context, TimerWidgetProvider::class.java))) {
            renderTo(context, manager, id)
        }
        CompactTimerWidgetProvider.renderAll(context)
    }

    /**
     * recordAdds runs on every update. The reconcile step takes the same class monitor as
     * onReceive, so it cannot interleave with a tap.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        WidgetContract.recordAdds(context, "timer", TimerWidgetProvider::class.java)
        val reconciled = synchronized(TimerWidgetProvider::class.java) {
            reconcileCountdown(context)
        }
        // The per-id render runs only when reconcileCountdown reports no conversion.
        if (!reconciled) {
            for (id in ids) renderTo(context, manager, id)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Same rule as onUpdate: a converted session returns here without the single-widget
        // render.
        if (synchronized(TimerWidgetProvider::class.java) { reconcileCountdown(context) }) return
        renderTo(context, manager, appWidgetId)
    }

    /**
     * The idle face depends on the cycle. Short and long breaks show the break face, the gate
     * shows the ready face, and no cycle or a focus phase shows idle.
     */
    private fun idleView(context: Context): String =
        when (Pomodoro.load(context)?.phase) {
            "short", "long" -> "break"
            "ready" -> "ready"
            else -> "idle"
        }

    /**
     * Builds the face selected by the stored view, then sizes the buttons and text from the
     * widget's dp box and applies the theme.
     */
    internal fun buildViews(context: Context, width: Int, height: Int): RemoteViews {
        val view = WidgetContract.str(context, "view", "idle")
        // Roomy idle faces also show the hint line.
        val showHint = view == "idle" && height >= 150 && width >= 210
        // For example, at 250 × 110 dp without a hint, 0.42 × 110 = 46.2 and (250 − 24) × 0.18 =
        // 40.68. The smaller value, 40.68 sp, lies within 20–96 and is used.
        val timerSp = min((if (showHint) 0.30f else 0.42f) * height, (width - 24) * 0.18f)
            .coerceIn(20f, 96f)
        val pomo = Pomodoro.load(context)
        // The break and ready faces need a stored non-focus cycle. A leftover "break" view without
        // one falls back to the idle face.
        val views = when {
            view == "running" -> renderRunning(context, timerSp)
            view == "summary" -> renderSummary(context, height)
            (view == "break" || view == "ready") && pomo != null && !pomo.isFocus ->
                renderBreak(context, pomo, timerSp)
            else -> renderIdle(context, timerSp, showHint)
        }
        // At a width of 250 dp the hint size is 11.25 sp. The 9–12 sp clamp keeps narrow and wide
        // widgets readable.
        if (showHint) {
            views.setTextViewTextSize(
                R.id.hint_text,
                TypedValue.COMPLEX_UNIT_SP,
                (width * 0.045f).coerceIn(9f, 12f),
            )
        }
        // The summary layout has none of these buttons, so it gets no button sizing.
        if (view != "summary") {
            // At 250 × 110 dp, 0.34 × 110 = 37.4 dp and 0.22 × 250 = 55 dp. The button is 37.4 dp
            // and its label 0.34 × 37.4 ≈ 12.7 sp.
            val buttonDp = min(height * 0.34f, width * 0.22f).coerceIn(32f, 46f)
            val labelSp = (0.34f * buttonDp).coerceIn(11f, 15f)
            // Setting a view's layout size through RemoteViews needs Android 12 (S). Older
            // versions keep the sizes from the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setViewLayoutHeight(R.id.subject_chip, buttonDp, TypedValue.COMPLEX_UNIT_DIP)
                views.setViewLayoutHeight(R.id.action_button, buttonDp, TypedValue.COMPLEX_UNIT_DIP)
                views.setViewLayoutHeight(R.id.side_button, buttonDp, TypedValue.COMPLEX_UNIT_DIP)
                views.setViewLayoutWidth(R.id.side_button, buttonDp, TypedValue.COMPLEX_UNIT_DIP)
            }
            views.setTextViewTextSize(R.id.action_button, TypedValue.COMPLEX_UNIT_SP, labelSp)
            views.setTextViewTextSize(R.id.subject_label, TypedValue.COMPLEX_UNIT_SP, labelSp)
            // Padding scales with the box (dp converted to px).
            val inset = ((height * 0.08f).coerceIn(6f, 12f) * context.resources.displayMetrics.density).toInt()
            views.setViewPadding(R.id.card_base, inset, inset, inset, inset)
        }
        // The theme runs last, so its colours override those set while building the face.
        applyTheme(context, views, view)
        return views
    }

    /** Apply the theme: the card background always; text and surface
     *  colours only when theming is enabled. */
    private fun applyTheme(context: Context, v: RemoteViews, view: String) {
        // Tints the card for every face. The text and surface colours after the early return apply
        // only when theming is enabled.
        val th = WidgetContract.renderTheme(context)
        WidgetContract.tintCardBg(v, R.id.card_base, th)
        if (!WidgetContract.themedEnabled()) return
        val primary = WidgetContract.colorInt(th.text)
        val secondary = WidgetContract.colorInt(th.textSecondary)
        // The summary face has only its duration and subject text to colour.
        if (view == "summary") {
            v.setTextColor(R.id.summary_duration, primary)
            v.setTextColor(R.id.summary_subject, secondary)
            return
        }
        v.setTextColor(R.id.timer_chrono, primary)
        v.setTextColor(R.id.timer_text, primary)
        v.setTextColor(R.id.subject_label, primary)
        v.setTextColor(R.id.timer_caption, secondary)
        v.setTextColor(R.id.hint_text, secondary)
        WidgetContract.tintViewBg(v, R.id.subject_chip, th.surface)
        // A running face keeps its action button in the subject colour set by renderRunning.
        if (view != "running") {
            WidgetContract.tintViewBg(v, R.id.action_button, th.accent)
        }
    }

    /** Idle face: the configured duration (or today's total), Start, and
     *  the timer-preset button. */
    private fun renderIdle(context: Context, timerSp: Float, showHint: Boolean): RemoteViews {
        // Builds the idle face from the stored subject, the preset or pomodoro mode, and today's
        // total.
        val v = RemoteViews(context.packageName, R.layout.widget_timer)
        val color = parseColor(WidgetContract.str(context, "subjectColor", "#5a80f5"))
        v.setTextViewText(R.id.subject_label, WidgetContract.subjectLabel(context, WidgetContract.str(context, "subject", "All")))
        v.setInt(R.id.subject_dot, "setColorFilter", color)
        v.setViewVisibility(R.id.timer_caption, View.VISIBLE)

        // In pomodoro mode the face shows the cycle's focus length instead of a preset.
        val infinite = Pomodoro.widgetMode(context)
        val displayed = if (infinite) Pomodoro.widgetConfig(context).focusMs
            else WidgetContract.long(context, "targetMs", 0L)
        v.setViewVisibility(R.id.timer_chrono, View.GONE)
        v.setViewVisibility(R.id.timer_text, View.VISIBLE)
        // With no length to show, the face shows today's total, which WidgetDb gives in seconds.
        val shown = if (displayed > 0L) formatHms(displayed) else formatHms(WidgetDb.todayTotalSec(context) * 1000)
        v.setTextViewText(R.id.timer_text, shown)
        v.setTextViewTextSize(R.id.timer_text, TypedValue.COMPLEX_UNIT_SP, timerSp)
        if (showHint) {
            v.setViewVisibility(R.id.hint_text, View.VISIBLE)
            // The hint depends on the mode: one text for pomodoro mode, one for a preset, and one
            // for no timer.
            val hintRes = if (infinite) R.string.widget_tap_cycle_infinite else if (displayed > 0L) R.string.widget_tap_cycle else R.string.widget_tap_cycle_timer
            v.setTextViewText(R.id.hint_text, LocaleHelper.getString(context, hintRes))
        } else {
            v.setViewVisibility(R.id.hint_text, View.GONE)
        }

        v.setViewVisibility(R.id.side_button, View.VISIBLE)
        v.setImageViewResource(R.id.side_button, R.drawable.ic_timer)
        v.setInt(R.id.side_button, "setColorFilter", color)
        // The timer button is filled with the subject colour when a length is set, and with the
        // theme surface otherwise.
        WidgetContract.tintViewBg(
            v,
            R.id.side_button,
            if (displayed > 0L) WidgetContract.str(context, "subjectColor", "#5a80f5") else WidgetContract.renderTheme(context).surface,
        )
        // The subject chip, the Start button and the timer button each have their own request code
        // (10, 11, 15). Tapping the card opens the app.
        v.setOnClickPendingIntent(R.id.side_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_CYCLE_TIMER", 15))
        v.setTextViewText(R.id.action_button, LocaleHelper.getString(context, R.string.widget_start))
        v.setInt(R.id.action_button, "setBackgroundResource", R.drawable.widget_button_bg)
        v.setOnClickPendingIntent(R.id.action_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_START", 11))
        v.setOnClickPendingIntent(R.id.subject_chip, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_CYCLE", 10))
        v.setOnClickPendingIntent(R.id.card_base, openAppPendingIntent(context))
        return v
    }

    /**
     * Builds the face for a running or paused session.
     */
    private fun renderRunning(context: Context, timerSp: Float): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_timer)
        val color = parseColor(WidgetContract.str(context, "subjectColor", "#5a80f5"))
        val label = WidgetContract.subjectLabel(context, WidgetContract.str(context, "subject", "All"))
        // Focus blocks show their block number along with the subject.
        val pomo = Pomodoro.load(context)?.takeIf { it.isFocus }
        val subject = pomo?.let { p ->
            LocaleHelper.localizedContext(context).getString(R.string.pomo_focus_block, p.blockNumber, p.config.every, label)
        } ?: label
        v.setTextViewText(R.id.subject_label, subject)
        v.setInt(R.id.subject_dot, "setColorFilter", color)
        v.setViewVisibility(R.id.timer_caption, View.GONE)
        // The clock view is chosen by bindRunningClock: a ticking chronometer, or static text when
        // paused or expired.
        bindRunningClock(context, v, R.id.timer_chrono, R.id.timer_text, timerSp)

        // The side button toggles between Pause and Resume. The Stop button stays the same in both
        // states.
        val paused = WidgetContract.bool(context, "paused", false)
        v.setTextViewText(R.id.action_button, LocaleHelper.getString(context, R.string.widget_stop))
        v.setInt(R.id.action_button, "setBackgroundResource", R.drawable.widget_button_bg)
        WidgetContract.tintViewBg(v, R.id.action_button, WidgetContract.str(
            context,
            "subjectColor",
            "#5a80f5",
        ))
        v.setOnClickPendingIntent(R.id.action_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_STOP", 12))
        v.setViewVisibility(R.id.side_button, View.VISIBLE)
        v.setInt(R.id.side_button, "setColorFilter", color)
        WidgetContract.tintViewBg(v, R.id.side_button, WidgetContract.str(
            context,
            "subjectColor",
            "#5a80f5",
        ))
        // Codes 13 and 14 are also used by the break face. The same action and code give the same
        // PendingIntent, which routes to the session or the break depending on whether a session
        // runs.
        if (paused) {
            v.setImageViewResource(R.id.side_button, R.drawable.ic_play)
            v.setOnClickPendingIntent(R.id.side_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_RESUME", 14))
        } else {
            v.setImageViewResource(R.id.side_button, R.drawable.ic_pause)
            v.setOnClickPendingIntent(R.id.side_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_PAUSE", 13))
        }
        v.setOnClickPendingIntent(R.id.card_base, openAppPendingIntent(context))
        return v
    }

    /** Clock for a running face: a static time while paused or once a
     *  countdown has run out, else a ticking chronometer (down for a
     *  countdown, up for a free-running session). */
    internal fun bindRunningClock(context: Context, v: RemoteViews, chronoId: Int, textId: Int, timerSp: Float) {
        // Shows the session's clock. Countdowns show the time left and free-running sessions the
        // time studied.
        val paused = WidgetContract.bool(context, "paused", false)
        val base = WidgetContract.long(context, "baseElapsedMs", 0L)
        // A missing segment start reads as now, which makes the running segment zero.
        val segStart = WidgetContract.long(context, "startEpochMs", System.currentTimeMillis())
        val target = WidgetContract.long(context, "targetMs", 0L)
        val countdown = target > 0L
        if (paused) {
            v.setViewVisibility(chronoId, View.GONE)
            v.setViewVisibility(textId, View.VISIBLE)
            // For example, paused with a 25-minute target and 10 minutes studied shows 15:00.
            // Free-running shows 10:00.
            v.setTextViewText(textId, DateUtils.formatElapsedTime((if (countdown) (target - base).coerceAtLeast(0L) else base) / 1000))
            v.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, timerSp)
            return
        }
        val active = (System.currentTimeMillis() - segStart).coerceAtLeast(0L)
        // The time left is the target minus the frozen base minus the running segment.
        val remaining = if (countdown) target - base - active else 0L
        if (countdown && remaining <= 0L) {
            // Expired but not yet converted: park at zero.
            v.setViewVisibility(chronoId, View.GONE)
            v.setViewVisibility(textId, View.VISIBLE)
            v.setTextViewText(textId, DateUtils.formatElapsedTime(0L))
            v.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, timerSp)
            return
        }
        v.setViewVisibility(textId, View.GONE)
        v.setViewVisibility(chronoId, View.VISIBLE)
        if (countdown) {
            v.setChronometerCountDown(chronoId, true)
            // The chronometer base is on the elapsedRealtime clock. A countdown's base is the end
            // time: now plus what is left.
            v.setChronometer(chronoId, SystemClock.elapsedRealtime() + remaining, null, true)
        } else {
            v.setChronometerCountDown(chronoId, false)
            // A count-up base lies the studied time in the past. With 10 minutes of base and 5 of
            // segment, it starts at 15:00 and ticks up.
            v.setChronometer(chronoId, SystemClock.elapsedRealtime() - active - base, null, true)
        }
        v.setTextViewTextSize(chronoId, TypedValue.COMPLEX_UNIT_SP, timerSp)
    }

    /** Break and ready faces of a pomodoro cycle. */
    private fun renderBreak(context: Context, pomo: PomoState, timerSp: Float): RemoteViews {
        // Builds the face for a cycle's break or ready gate from the stored PomoState.
        val v = RemoteViews(context.packageName, R.layout.widget_timer)
        val ld = LocaleHelper.localizedContext(context)
        val colorHex = WidgetContract.str(context, "subjectColor", "#5a80f5")
        val color = parseColor(colorHex)
        // Long breaks have no block count in the label. The ready gate names the coming block, and
        // a short break names the blocks done so far.
        val status = when (pomo.phase) {
            "long" -> ld.getString(R.string.pomo_break_long)
            "ready" -> ld.getString(R.string.pomo_ready_at, pomo.blockNumber, pomo.config.every)
            else -> ld.getString(R.string.pomo_break, pomo.done, pomo.config.every)
        }
        v.setTextViewText(R.id.subject_label, status)
        v.setInt(R.id.subject_dot, "setColorFilter", color)
        v.setViewVisibility(R.id.timer_caption, View.GONE)
        v.setViewVisibility(R.id.hint_text, View.GONE)
        bindBreakClock(context, pomo, v, R.id.timer_chrono, R.id.timer_text, timerSp)
        val ready = pomo.phase == "ready"
        if (ready) {
            // Nothing to pause at the ready gate: only Start.
            v.setViewVisibility(R.id.side_button, View.GONE)
            v.setTextViewText(R.id.action_button, LocaleHelper.getString(context, R.string.widget_start))
            // At the gate, Start sends SKIP_BREAK. skip then starts the next focus block.
            v.setOnClickPendingIntent(R.id.action_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_SKIP_BREAK", RC_SKIP))
        } else {
            v.setViewVisibility(R.id.side_button, View.VISIBLE)
            v.setInt(R.id.side_button, "setColorFilter", color)
            WidgetContract.tintViewBg(v, R.id.side_button, colorHex)
            // The side button's icon and action follow the break's paused state, in the same way
            // as for a running session.
            if (pomo.isBreakPaused) {
                v.setImageViewResource(R.id.side_button, R.drawable.ic_play)
                v.setOnClickPendingIntent(R.id.side_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_RESUME", 14))
            } else {
                v.setImageViewResource(R.id.side_button, R.drawable.ic_pause)
                v.setOnClickPendingIntent(R.id.side_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_PAUSE", 13))
            }
            v.setTextViewText(R.id.action_button, ld.getString(R.string.pomo_skip))
            // Skip uses the same action and code as the ready gate's Start, so both go through
            // skip.
            v.setOnClickPendingIntent(R.id.action_button, actionPendingIntent(context, "com.example.StudyTrack.WIDGET_SKIP_BREAK", RC_SKIP))
        }
        v.setInt(R.id.action_button, "setBackgroundResource", R.drawable.widget_button_bg)
        v.setOnClickPendingIntent(R.id.card_base, openAppPendingIntent(context))
        return v
    }

    /** Ticking countdown for a running break; a static time at the ready
     *  gate (the next focus length), while paused, or once the break is over. */
    internal fun bindBreakClock(context: Context, p: PomoState, v: RemoteViews, chronoId: Int, textId: Int, timerSp: Float) {
        // Shows the break's clock. breakLeftMs gives the time left at this moment.
        val left = p.breakLeftMs(System.currentTimeMillis())
        // Static text is used at the gate, while paused, and once nothing is left. Only a running
        // break ticks.
        if (p.phase == "ready" || p.isBreakPaused || left <= 0L) {
            v.setViewVisibility(chronoId, View.GONE)
            v.setViewVisibility(textId, View.VISIBLE)
            // The gate shows the next focus length. The other static cases show what is left of
            // the break.
            val shown = if (p.phase == "ready") p.config.focusMs else left
            v.setTextViewText(textId, DateUtils.formatElapsedTime(shown / 1000))
            v.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, timerSp)
            return
        }
        v.setViewVisibility(textId, View.GONE)
        v.setViewVisibility(chronoId, View.VISIBLE)
        v.setChronometerCountDown(chronoId, true)
        // The base is the break's end on the elapsedRealtime clock, so the view counts down to it.
        v.setChronometer(chronoId, SystemClock.elapsedRealtime() + left, null, true)
        v.setTextViewTextSize(chronoId, TypedValue.COMPLEX_UNIT_SP, timerSp)
    }

    /**
     * Builds the summary face from the last session's duration and subject, and the stored streak.
     */
    private fun renderSummary(context: Context, height: Int): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_timer_summary)
        v.setTextViewText(R.id.summary_title, LocaleHelper.getString(context, R.string.pomo_last_timer))
        v.setTextViewText(R.id.summary_duration, formatHms(WidgetContract.long(context, "lastSessionDurationMs", 0L)))
        // At a height of 110 dp this gives 0.24 × 110 = 26.4 sp, within 18–64.
        v.setTextViewTextSize(R.id.summary_duration, TypedValue.COMPLEX_UNIT_SP,
            scaleFont(height, 0.24f, 18f, 64f))
        v.setTextViewText(R.id.summary_subject, WidgetContract.subjectLabel(context, WidgetContract.str(context, "lastSessionSubject", "All")))
        val streak = WidgetContract.long(context, "streak", 0L)
        v.setTextViewText(R.id.summary_streak, "🔥 $streak")
        v.setOnClickPendingIntent(R.id.card_base, openAppPendingIntent(context))
        return v
    }

    private fun scaleFont(heightDp: Int, factor: Float, min: Float, max: Float): Float =
        (heightDp * factor).coerceIn(min, max)

    /**
     * A stored colour that cannot be parsed falls back to the default blue, so rendering never
     * fails on a bad colour.
     */
    private fun parseColor(hex: String): Int =
        try {
            Color.parseColor(hex)
        } catch (e: Exception) {
            Color.parseColor("#5a80f5")
        }

    /**
     * Formats milliseconds as hh:mm:ss. For example, 3_725_000 ms gives 01:02:05, and hours above
     * 99 just widen the first field.
     */
    internal fun formatHms(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = totalSec % 3600 / 60
        val s = totalSec % 60
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    // --- Session state and events --------------------------------------------

    private fun studiedMs(context: Context): Long {
        // Studied time is the frozen base plus the running segment. It reads the base alone while
        // paused, and clamps the segment at zero if the clock moves backwards.
        val startEpoch = WidgetContract.long(context, "startEpochMs", 0L)
        return WidgetContract.long(context, "baseElapsedMs", 0L) +
            if (!WidgetContract.bool(context, "paused", false) && startEpoch > 0L)
                (System.currentTimeMillis() - startEpoch).coerceAtLeast(0L)
            else 0L
    }

    private fun focusSound(context: Context, action: String) {
        // The sound service is only sent the action string. Callers send stop, pause or resume to
        // match the session change.
        FocusSoundService.sendCommand(context, action)
    }

    /** Reports a timer change to the cloud (when [toCloud]) and to the app. */
    private fun emit(
        context: Context,
        action: String,
        subject: String,
        startEpochMs: Long,
        durationMs: Long,
        targetMs: Long = 0L,
        toCloud: Boolean = true,
        cloudAction: String = action,
        pomoCause: String? = null,
    ) {
        // Only cloud-bound events go through CloudTimerSender. Events whose change came from the
        // server pass toCloud = false.
        if (toCloud) {
            // A start is stamped with the session start, which may be in the past. Every other
            // action is stamped with now.
            val at = if (action == "start") startEpochMs else System.currentTimeMillis()
            // Only a new cycle sends its config. Skips and auto-chained blocks send null.
            val config = if (pomoCause == "cycle") Pomodoro.load(context)?.config?.toJson() else null
            CloudTimerSender.onWidgetAction(context, cloudAction, subject, at, durationMs, targetMs, config)
        }
        // The broadcast is limited to this app's package. baseElapsedMs is read at send time,
        // after the caller's write, so it is 0 after a stop.
        val intent = Intent("com.example.StudyTrack.WIDGET_EVENT")
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("action", action)
            .putExtra("subject", subject)
            .putExtra("startEpochMs", startEpochMs)
            .putExtra("durationMs", durationMs)
            .putExtra("baseElapsedMs", WidgetContract.long(context, "baseElapsedMs", 0L))
            .putExtra("targetMs", targetMs)
            .putExtra("origin", origin)
        if (pomoCause != null) {
            intent.putExtra("pomoCause", pomoCause)
        }
        context.sendBroadcast(intent)
    }

    /** Reports a pomodoro change to the app, and to the cloud when a
     *  [cloudAction] is given. */
    private fun emitPomo(context: Context, cloudAction: String? = null) {
        // Reports a cycle change to the app. A cloud action is sent only when a cause is given,
        // with zero duration and target.
        if (cloudAction != null) {
            CloudTimerSender.onWidgetAction(
                context,
                cloudAction,
                WidgetContract.str(context, "subject", "All"),
                System.currentTimeMillis(),
                0L,
                0L,
            )
        }
        val intent = Intent("com.example.StudyTrack.WIDGET_EVENT")
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("action", "pomo")
            .putExtra("origin", origin)
            .putExtra("subject", WidgetContract.str(context, "subject", "All"))
        // The cause doubles as pomoCause for the app. Quiet changes carry no cause.
        if (cloudAction != null) {
            intent.putExtra("pomoCause", cloudAction)
        }
        context.sendBroadcast(intent)
    }

    /** Adopts the pomodoro state in [json]; unreadable state ends the cycle. */
    internal fun adoptPomo(context: Context, json: String) {
        // Takes over a cycle state written in pomoJson's format. JSON that cannot be read counts
        // as no cycle.
        val obj = try { JSONObject(json) } catch (e: Exception) { null }
        val config = PomoConfig.fromJson(obj?.optJSONObject("config"))
        // A state without a readable config is treated like no cycle at all.
        if (obj != null && config != null) {
            // A missing phase reads as "focus" and missing numbers as 0. JSON null for breakEnd
            // and pausedLeftMs becomes null.
            val state = PomoState(
                obj.optLong("id"),
                config,
                obj.optString("phase", "focus"),
                obj.optInt("done"),
                if (obj.isNull("breakEnd")) null else obj.optLong("breakEnd"),
                if (obj.isNull("pausedLeftMs")) null else obj.optLong("pausedLeftMs"),
                obj.optLong("since"),
                obj.optLong("seq"),
            )
            // The previous state is kept only to decide below whether the widgets need a repaint.
            val previous = Pomodoro.load(context)
            Pomodoro.save(context, state)
            // The view and the phase alarm are touched only for break and ready states with no
            // running session. Focus states leave a running session to its own alarm.
            if (!state.isFocus && !WidgetContract.bool(context, "isRunning", false)) {
                WidgetContract.put(context, "view" to (if (state.phase != "ready") "break" else "ready"))
                cancelPhaseAlarm(context)
                state.nextChangeAt()?.let {
                    schedulePhaseAlarm(context, (it - System.currentTimeMillis()).coerceAtLeast(0L))
                }
                // Repaint only when something visible changed.
                if (previous?.phase != state.phase ||
                    previous?.isBreakPaused != state.isBreakPaused ||
                    previous?.breakEnd != state.breakEnd
                ) {
                    updateAll(context)
                }
            }
        } else if (!WidgetContract.bool(context, "isRunning", false)) {
            endPomo(context, true)
        } else {
            cancelPhaseAlarm(context)
            Pomodoro.save(context, null)
        }
    }

    // --- Alarms and intents ------------------------------------------------

    /**
     * Arms the phase alarm [delayMs] from now, exact when allowed.
     */
    private fun schedulePhaseAlarm(context: Context, delayMs: Long) {
        // Below Android 12, or when exact alarms are allowed, the alarm is set exactly. A
        // SecurityException falls back to an inexact alarm that is still allowed while idle.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = phasePendingIntent(context)
        // A negative delay is clamped, so an overdue phase fires at once.
        val at = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(0L)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try { am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
            catch (e: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
        } else {
            try { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
            catch (e: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
        }
    }

    /** Arms the timer-done alarm [remainingMs] from now, exact when allowed. */
    private fun scheduleTimerDone(context: Context, remainingMs: Long) {
        // This uses the same scheme as the phase alarm, but with its own PendingIntent. Arming
        // again replaces the pending done alarm.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = timerDonePendingIntent(context)
        val at = SystemClock.elapsedRealtime() + remainingMs.coerceAtLeast(0L)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try { am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
            catch (e: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
        } else {
            try { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
            catch (e: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
        }
    }

    private fun cancelTimerDone(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Cancelling matches the PendingIntent built with the same action and request code 41.
        am.cancel(timerDonePendingIntent(context))
    }

    internal fun cancelPhaseAlarm(context: Context) {
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(phasePendingIntent(context))
    }

    /**
     * Always the same action and request code, so schedulePhaseAlarm and cancelPhaseAlarm refer to
     * the same alarm.
     */
    private fun phasePendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            RC_PHASE_ALARM,
            Intent(context, TimerWidgetProvider::class.java).setAction("com.example.StudyTrack.WIDGET_PHASE_DONE"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun timerDonePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TimerWidgetProvider::class.java)
            .setAction("com.example.StudyTrack.WIDGET_TIMER_DONE")
        return PendingIntent.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * FLAG_UPDATE_CURRENT with FLAG_IMMUTABLE. Each pair of action and code gives one
     * PendingIntent that the widget and the notifications share.
     */
    internal fun actionPendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, TimerWidgetProvider::class.java).setAction(action)
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun openAppPendingIntent(context: Context): PendingIntent {
        // The app's launch intent is used. If the package reports none, a view intent on the app's
        // own scheme is used instead.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return PendingIntent.getActivity(
            context,
            20,
            launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("studytrack://")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // --- Notifications -----------------------------------------------------

    private fun largeIcon(context: Context): Bitmap? =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_large)

    /**
     * Reports whether the timer notification id is among the active notifications. Any failure
     * counts as not showing.
     */
    private fun isTimerNotificationShowing(context: Context): Boolean {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val active = nm?.activeNotifications
            if (active != null) {
                for (n in active) {
                    if (n.id == 1064300097) return true
                }
            }
        } catch (e: Exception) { }
        return false
    }

    /**
     * The one-off phase alert has its own id, separate from the ongoing timer notification.
     */
    private fun cancelPhaseAlert(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(-1482258289)
    }

    /** One-off alert when a cycle moves between focus and break. */
    private fun postPhaseAlert(context: Context, title: String, text: String) {
        // Posts a high-importance alert that removes itself when tapped or after 60 s. Failures
        // are swallowed.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ld = LocaleHelper.localizedContext(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists changes only its name, so calling this on
                // every post is harmless.
                nm.createNotificationChannel(
                    NotificationChannel("pomodoro-phase", ld.getString(R.string.pomodoro_phase_channel_name), NotificationManager.IMPORTANCE_HIGH),
                )
            }
            val b = NotificationCompat.Builder(context, "pomodoro-phase")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon(context))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setTimeoutAfter(60_000L)
                .setContentIntent(openAppPendingIntent(context))
            nm.notify(-1482258289, b.build())
        } catch (e: Exception) { }
    }

    /** Ongoing notification for a cycle's break or ready gate. */
    internal fun postPhaseNotification(context: Context, pomo: PomoState) {
        // Uses the same id as the running and paused notifications, so a break notification
        // replaces the session one.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ld = LocaleHelper.localizedContext(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel("study-timer-channel-v4", ld.getString(R.string.widget_channel_name), NotificationManager.IMPORTANCE_HIGH),
                )
            }
            val b = NotificationCompat.Builder(context, "study-timer-channel-v4")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon(context))
                .setOnlyAlertOnce(true)
                .setContentIntent(openAppPendingIntent(context))
            val now = System.currentTimeMillis()
            // The ready gate can be dismissed and offers Start focus and End. Both map to the same
            // actions as the widget buttons.
            if (pomo.phase == "ready") {
                b.setContentTitle(ld.getString(R.string.pomo_next_focus))
                    .setContentText(ld.getString(R.string.pomo_next_block, pomo.blockNumber, pomo.config.every))
                    .setOngoing(false)
                    .addAction(0, ld.getString(R.string.pomo_start_focus), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_SKIP_BREAK", RC_NOTIF_SKIP))
                    .addAction(0, ld.getString(R.string.pomo_end_btn), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_END_POMO", RC_NOTIF_END))
            } else {
                // A break is ongoing. breakMs is the time left now and drives both the text and
                // the timeout.
                val breakMs = pomo.breakLeftMs(now)
                b.setContentTitle(ld.getString(if (pomo.phase == "long") R.string.pomo_long_break else R.string.pomo_short_break))
                    .setOngoing(true)
                // A paused break shows the time left as static text with Resume. A running one
                // counts down to now plus what is left and removes itself when the break ends.
                if (pomo.isBreakPaused) {
                    b.setContentText(ld.getString(R.string.pomo_parked_for, DateUtils.formatElapsedTime(breakMs / 1000)))
                        .setUsesChronometer(false)
                        .addAction(0, ld.getString(R.string.widget_resume), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_RESUME", RC_NOTIF_RESUME))
                } else {
                    b.setContentText(ld.getString(R.string.pomo_break_of, pomo.blockNumber, pomo.config.every))
                        .setUsesChronometer(true)
                        .setChronometerCountDown(true)
                        .setWhen(now + breakMs)
                        .setTimeoutAfter(breakMs)
                        .addAction(0, ld.getString(R.string.widget_pause), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_PAUSE", RC_NOTIF_PAUSE))
                }
                b.addAction(0, ld.getString(R.string.pomo_skip_break), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_SKIP_BREAK", RC_NOTIF_SKIP))
                    .addAction(0, ld.getString(R.string.pomo_end_btn), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_END_POMO", RC_NOTIF_END))
            }
            nm.notify(1064300097, b.build())
        } catch (e: Exception) { }
    }

    /**
     * Ongoing notification for a running session: a chronometer counting
     * down to the target, or up from the session start when untimed, with
     * Pause and Stop actions.
     */
    private fun postRunningNotification(context: Context, subject: String, startEpochMs: Long, targetMs: Long = 0L) {
        // startEpochMs is the session start moved back by earlier segments, so the chronometer and
        // the remaining time include time studied before pauses.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ld = LocaleHelper.localizedContext(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel("study-timer-channel-v4", ld.getString(R.string.widget_channel_name), NotificationManager.IMPORTANCE_HIGH),
                )
            }
            val hasTarget = targetMs > 0L
            // For example, a 25-minute target with a start 10 minutes ago leaves 15 minutes. An
            // overdue target is clamped to 0.
            val remainingMs = if (hasTarget) (targetMs - (System.currentTimeMillis() - startEpochMs)).coerceAtLeast(0L) else 0L
            val b = NotificationCompat.Builder(context, "study-timer-channel-v4")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon(context))
            // A timed focus block of a cycle shows its block number.
            val pomo = Pomodoro.load(context)?.takeIf { it.isFocus && hasTarget }
            val title = pomo?.let {
                ld.getString(R.string.notif_pomo_focus_title, it.blockNumber, it.config.every, WidgetContract.subjectLabel(context, subject))
            } ?: ld.getString(if (hasTarget) R.string.photo_timer_running else R.string.photo_timer_open, WidgetContract.subjectLabel(context, subject))
            b.setContentTitle(title)
                .setContentText(ld.getString(if (hasTarget) R.string.photo_timer_notif_hint else R.string.photo_timer_notif_hint_open))
                .setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(true).setChronometerCountDown(hasTarget)
                .setWhen(if (hasTarget) System.currentTimeMillis() + remainingMs else startEpochMs)
                .setContentIntent(openAppPendingIntent(context))
                .addAction(0, ld.getString(R.string.widget_pause), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_PAUSE", RC_NOTIF_PAUSE))
                .addAction(0, ld.getString(R.string.notif_stop), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_STOP", RC_NOTIF_STOP))
            // A timed notification removes itself once the target has run out.
            if (hasTarget) b.setTimeoutAfter(remainingMs)
            // The focus-sound action is offered only while that service reports itself active.
            if (FocusSoundService.isActive) b.addAction(0, ld.getString(R.string.focus_sound), FocusSoundService.createStopIntent(context))
            nm.notify(1064300097, b.build())
        } catch (e: Exception) { }
    }

    /** Posted when a countdown session finishes. */
    private fun postCountdownDoneNotification(context: Context, subject: String) {
        // Uses its own id, so it stays after the ongoing timer notification is cancelled by stop.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ld = LocaleHelper.localizedContext(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(
                    NotificationChannel("study-celebrations", ld.getString(R.string.celebrations_channel_name), NotificationManager.IMPORTANCE_HIGH),
                )
            val b = NotificationCompat.Builder(context, "study-celebrations")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon(context))
                .setContentTitle(ld.getString(R.string.photo_timer_done_title))
                .setContentText(ld.getString(R.string.photo_timer_done_hint, WidgetContract.subjectLabel(context, subject)))
                .setAutoCancel(true)
                .setContentIntent(openAppPendingIntent(context))
            nm.notify(1041442206, b.build())
        } catch (e: Exception) { }
    }

    /** Posted once when a free-running (untimed) session hits its auto-stop
     *  limit and stops itself. */
    private fun postAutoStoppedNotification(context: Context, hours: Int) {
        // Uses its own id. The same hint goes into the collapsed text and the expanded big text.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ld = LocaleHelper.localizedContext(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(
                    NotificationChannel("study-celebrations", ld.getString(R.string.celebrations_channel_name), NotificationManager.IMPORTANCE_HIGH),
                )
            val b = NotificationCompat.Builder(context, "study-celebrations")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon(context))
                .setContentTitle(ld.getString(R.string.study_auto_stopped_title))
                .setContentText(ld.getString(R.string.study_auto_stopped_hint, hours))
                .setStyle(NotificationCompat.BigTextStyle().bigText(ld.getString(R.string.study_auto_stopped_hint, hours)))
                .setAutoCancel(true)
                .setContentIntent(openAppPendingIntent(context))
            nm.notify(-1005767761, b.build())
        } catch (e: Exception) { }
    }

    /** The timer paused: the remaining (or elapsed) time frozen, with
     *  Resume and Stop actions. */
    private fun postPausedNotification(context: Context, subject: String, elapsedMs: Long, targetMs: Long = 0L) {
        // A paused notification has no chronometer, only the frozen time as text.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val ld = LocaleHelper.localizedContext(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(
                    NotificationChannel("study-timer-channel-v4", ld.getString(R.string.widget_channel_name), NotificationManager.IMPORTANCE_HIGH),
                )
            val hasTarget = targetMs > 0L
            // Countdown parks its remaining; free-running parks its elapsed.
            val shownMs = if (hasTarget) (targetMs - elapsedMs).coerceAtLeast(0L) else elapsedMs
            val b = NotificationCompat.Builder(context, "study-timer-channel-v4")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon(context))
                .setContentTitle(ld.getString(
                    R.string.photo_timer_paused,
                    WidgetContract.subjectLabel(context, subject),
                ))
                .setContentText(ld.getString(if (hasTarget) R.string.photo_timer_paused_remaining else R.string.photo_timer_paused_elapsed, formatHms(shownMs)))
                .setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(false)
                .setContentIntent(openAppPendingIntent(context))
                .addAction(0, ld.getString(R.string.widget_resume), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_RESUME", RC_NOTIF_RESUME))
                .addAction(0, ld.getString(R.string.notif_stop), actionPendingIntent(context, "com.example.StudyTrack.WIDGET_STOP", RC_NOTIF_STOP))
            // The focus-sound action is added on the same condition as for the running
            // notification.
            if (FocusSoundService.isActive) b.addAction(0, ld.getString(R.string.focus_sound), FocusSoundService.createStopIntent(context))
            nm.notify(1064300097, b.build())
        } catch (e: Exception) { }
    }

    /** Calls [onDone] once [done] has been called [count] times. */
    class Join(count: Int, private val onDone: () -> Unit) {
        /**
         * The atomic counter lets done() be called from different threads without losing a count.
         * onDone runs only on the call that reaches zero, and later calls go below zero without
         * running it again.
         */
        private val left = AtomicInteger(count)

        fun done() {
            if (left.decrementAndGet() == 0) {
                onDone()
            }
        }
    }
}
