/*
 * Persists a PomoState as separate keys through WidgetContract, reads it back, and reads the
 * widget-mode config and flag. load and save must agree on key names and sentinels: a null
 * breakEnd is stored as 0 and a null pausedLeftMs as -1, and load maps those back to null. An
 * empty pomoPhase marks that no cycle exists. widgetConfig parses a JSON string and falls back to
 * CLASSIC on any failure.
 */
package com.solvalix.StudyTrack.widget

import android.content.Context
import org.json.JSONObject

/**
 * Pomodoro persistence + mode flags, stored through [WidgetContract].
 */
object Pomodoro {
    fun load(context: Context): PomoState? {
        val phase = WidgetContract.str(context, "pomoPhase", "")
        // An empty phase means cleared or never saved, so nothing else is read.
        if (phase.isEmpty()) return null
        // Each missing field falls back on its own to the CLASSIC value, and unlike fromJson
        // nothing is sanitized here; any pomoAuto other than "0", including a missing one, means
        // auto-start.
        val config =
                PomoConfig(
                        WidgetContract.long_(context, "pomoFocusMs", PomoConfig.CLASSIC.focusMs),
                        WidgetContract.long_(context, "pomoShortMs", PomoConfig.CLASSIC.shortMs),
                        WidgetContract.long_(context, "pomoLongMs", PomoConfig.CLASSIC.longMs),
                        WidgetContract.long_(context, "pomoEvery", PomoConfig.CLASSIC.every.toLong()).toInt(),
                        WidgetContract.str(context, "pomoAuto", "1") != "0"
                )
        // breakEnd of 0 or less reads as null, and pausedLeftMs below 0 reads as null, so a paused
        // remainder of exactly 0 survives the round trip.
        return PomoState(
                id = WidgetContract.long_(context, "pomoId", 0L),
                config = config,
                phase = phase,
                done = WidgetContract.long_(context, "pomoDone", 0L).toInt(),
                breakEnd = WidgetContract.long_(context, "pomoBreakEnd", 0L).takeIf { it > 0 },
                pausedLeftMs =
                        WidgetContract.long_(context, "pomoPausedLeftMs", -1L).takeIf { it >= 0 },
                since = WidgetContract.long_(context, "pomoSince", 0L),
                seq = WidgetContract.long_(context, "pomoSeq", 0L)
        )
    }

    /** Persist [s] (and its config), or clear the block when null. */
    fun save(context: Context, s: PomoState?) {
        if (s == null) {
            // Only the phase and the two sentinels are reset; id, done, config and seq stay
            // stored, but load ignores them while the phase is empty.
            WidgetContract.put(
                    context,
                    "pomoPhase" to "",
                    "pomoBreakEnd" to 0L,
                    "pomoPausedLeftMs" to -1L
            )
            return
        }
        // Config fields are written with the state, so load rebuilds the cycle's own schedule
        // rather than reading widgetConfig.
        WidgetContract.put(
                context,
                "pomoId" to s.id,
                "pomoPhase" to s.phase,
                "pomoDone" to s.done.toLong(),
                "pomoEvery" to s.config.every.toLong(),
                "pomoFocusMs" to s.config.focusMs,
                "pomoShortMs" to s.config.shortMs,
                "pomoLongMs" to s.config.longMs,
                "pomoAuto" to if (s.config.autoStart) "1" else "0",
                "pomoBreakEnd" to (s.breakEnd ?: 0L),
                "pomoPausedLeftMs" to (s.pausedLeftMs ?: -1L),
                "pomoSince" to s.since,
                "pomoSeq" to s.seq
        )
    }

    /** Widget-mode config: explicit pomoConfig, else the classic schedule. */
    fun widgetConfig(context: Context): PomoConfig =
            runCatching { JSONObject(WidgetContract.str(context, "pomoConfig", "")) }
                    .getOrNull()
                    ?.let(PomoConfig::fromJson)
                    ?: PomoConfig.CLASSIC

    /** True when the pomoMode flag is "1". */
    fun widgetMode(context: Context): Boolean = WidgetContract.str(context, "pomoMode", "") == "1"
}
