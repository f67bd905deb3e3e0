/*
 * Checks the pomodoro rules without any clock or alarm. PomoState moves through focus, short break
 * and long break as plain copies, and every time is passed in as an epoch-ms argument.
 * PomoConfig.sanitized and fromJson clamp and validate settings. Pomodoro saves and loads the
 * cycle. Each test builds a state with startCycle and chains transitions. Only the last test uses
 * the Robolectric application's storage.
 */
package com.solvalix.StudyTrack.widget

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pomodoro rules the widget's cycle rests on: PomoState transitions, PomoConfig clamping, Pomodoro storage. */
@RunWith(RobolectricTestRunner::class)
class PomoRulesTest {
    private val min = PomoConfig.MIN
    /**
     * Long break every 2 focus rounds, with auto-start on. Two afterFocus calls therefore reach
     * the long break, and short breaks chain straight back into focus.
     */
    private val cfg = PomoConfig(25 * min, 5 * min, 15 * min, 2, true)

    @Test
    fun afterFocus_longBreakWhenDoneReachesEvery() {
        val first = PomoState.startCycle(cfg, 0L).afterFocus(1_000L)
        // breakEnd counts from the time passed to afterFocus, not from the cycle start: 1_000 plus
        // five MIN.
        assertEquals(PomoState.SHORT, first.phase); assertEquals(1_000L + 5 * min, first.breakEnd)
        val second = first.afterBreak().afterFocus(2_000L)
        // The second finished focus makes done 2, equal to every, so the phase is LONG instead of
        // SHORT.
        assertEquals(PomoState.LONG, second.phase); assertEquals(2, second.done)
    }

    @Test
    fun afterBreak_chainsOnlyShortBreaksWithAutoStart() {
        val short = PomoState.startCycle(cfg, 0L).afterFocus(0L)
        assertEquals(PomoState.FOCUS, short.afterBreak().phase)
        // Turning autoStart off, or being in a long break, leaves the cycle READY instead of
        // running the next focus.
        assertEquals(PomoState.READY, short.copy(config = cfg.copy(autoStart = false)).afterBreak().phase)
        assertEquals(PomoState.READY, short.copy(phase = PomoState.LONG).afterBreak().phase)
    }

    @Test
    fun pauseAfterDeadline_freezesZero_resumeRebuildsDeadline() {
        val br = PomoState.startCycle(cfg, 0L).afterFocus(0L) // ends at 5 min
        // Pausing 6 MIN into a break that ended at 5 MIN freezes the remainder at 0, not a
        // negative value, and clears breakEnd.
        val paused = br.pauseBreak(6 * min)
        assertEquals(0L, paused.pausedLeftMs); assertTrue(paused.isBreakPaused); assertNull(paused.breakEnd)
        val p2 = br.pauseBreak(min)
        // Paused at 1 MIN, 4 MIN remain. breakLeftMs then ignores its clock argument, so even 99
        // MIN still gives 4 MIN.
        assertEquals(4 * min, p2.breakLeftMs(99 * min))
        // Resuming rebuilds the deadline as the resume time plus the frozen remainder: 10 + 4 = 14
        // MIN.
        assertEquals(10 * min + 4 * min, p2.resumeBreak(10 * min).breakEnd)
        val focus = PomoState.startCycle(cfg, 0L)
        assertEquals(focus, focus.pauseBreak(1L)) // no break running: no-op
    }

    @Test
    fun skipToFocus_freshCycleOnlyWhenComplete() {
        val long = PomoState.startCycle(cfg, 0L).afterFocus(0L).afterBreak().afterFocus(1L)
        // After a long break the cycle counts as complete, so skipping starts a fresh one. done
        // resets to 0, id takes the skip time 50, and seq goes up by one.
        val fresh = long.skipToFocus(50L)
        assertEquals(0, fresh.done); assertEquals(50L, fresh.id); assertEquals(long.seq + 1, fresh.seq)
        val mid = PomoState.startCycle(cfg, 0L).afterFocus(0L).skipToFocus(9L)
        // Mid-cycle, skipping keeps the count and the id of the cycle started at 0.
        assertEquals(1, mid.done); assertEquals(0L, mid.id); assertEquals(PomoState.FOCUS, mid.phase)
    }

    @Test
    fun stale_onlyReadyAndPausedBreaks() {
        val ready = PomoState.startCycle(cfg.copy(autoStart = false), 0L).afterFocus(0L).afterBreak()
        // A READY state is stale by 5 MIN plus STALE_MS.
        assertTrue(ready.isStale(5 * min + PomoState.STALE_MS))
        // A running focus never goes stale, even ten STALE_MS later, and it reports no
        // nextChangeAt.
        assertFalse(PomoState.startCycle(cfg, 0L).isStale(PomoState.STALE_MS * 10))
        assertEquals(null, PomoState.startCycle(cfg, 0L).nextChangeAt())
    }

    @Test
    fun config_sanitizedRoundsAndClamps_fromJsonRules() {
        // Per the expected value: 90_500 ms becomes 2 MIN for the short break but is raised to 5
        // MIN for focus. A 0 long break also becomes 5 MIN, and every 20 drops to 8.
        val c = PomoConfig(90_500L, 90_500L, 0L, 20, false).sanitized()
        assertEquals(PomoConfig(5 * min, 2 * min, 5 * min, 8, false), c)
        // An object holding only focusMs parses to null, not to a partial config.
        assertNull(PomoConfig.fromJson(JSONObject().put("focusMs", 1)))
        // With autoStart removed, parsing still equals cfg, whose autoStart is true, so a missing
        // key reads as true.
        val parsed = PomoConfig.fromJson(JSONObject(cfg.toJson().toString()).apply { remove("autoStart") })
        assertEquals(cfg, parsed)
    }

    @Test
    fun pomodoro_saveLoadKeepsSentinelsApart_clearHidesCycle() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // A pausedLeftMs of 0 with a null breakEnd must load back unchanged, not as an unpaused
        // break.
        val paused = PomoState.startCycle(cfg, 0L).afterFocus(0L).pauseBreak(6 * min)
        Pomodoro.save(ctx, paused)
        assertEquals(paused, Pomodoro.load(ctx)) // a paused remainder of 0 survives, breakEnd stays null
        // Saving null clears the stored cycle, so load returns null.
        Pomodoro.save(ctx, null)
        assertNull(Pomodoro.load(ctx))
        // With no widget config stored, widgetConfig falls back to PomoConfig.CLASSIC.
        assertEquals(PomoConfig.CLASSIC, Pomodoro.widgetConfig(ctx))
    }
}
