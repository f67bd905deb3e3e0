package com.solvalix.StudyTrack.widget

/**
 * Deadline-based Pomodoro cycle: breaks are stored as an end time (or a
 * paused remainder), so phase changes are computed from timestamps rather
 * than ticked.
 */
data class PomoState(
        val id: Long,
        val config: PomoConfig,
        val phase: String,
        val done: Int,
        /** Wall-clock ms when the current break ends; null outside a break. */
        val breakEnd: Long?,
        /** Ms left on a paused break; break-paused iff phase is a break AND set. */
        val pausedLeftMs: Long?,
        /** Cycle birth / phase entry — anchors the stale-cycle idle timeout. */
        val since: Long,
        /** Bumped on every state change. */
        val seq: Long
) {
        val isFocus get() = phase == FOCUS
        val isBreak get() = phase == SHORT || phase == LONG
        val isBreakPaused get() = isBreak && pausedLeftMs != null

        /** 1-based block number; outside focus it is capped at config.every. */
        val blockNumber: Int
                get() = if (isFocus) done + 1 else minOf(done + 1, config.every)

        /**
         * Next time the state changes on its own: break end while one runs, the stale
         * timeout otherwise. A focus block has none.
         */
        fun nextChangeAt(): Long? =
                when {
                        isFocus -> null
                        // A paused break has breakEnd null, so it falls through to the stale
                        // timeout anchored at the pause time.
                        isBreak && breakEnd != null -> breakEnd
                        else -> since + STALE_MS
                }

        /**
         * Only READY and paused breaks go stale. A running break ends on its own at breakEnd, and
         * focus never times out here.
         */
        fun isStale(now: Long) =
                (phase == READY || isBreakPaused) && now >= since + STALE_MS

        fun isFullBlock(studiedMs: Long) = studiedMs >= config.focusMs - FULL_BLOCK_SLACK_MS

        fun afterFocus(endAt: Long): PomoState {
                val newDone = done + 1
                // The long break comes when the completed count reaches every. With every = 4, the
                // fourth focus earns it. done is not capped here; blockNumber caps the display.
                val long = newDone >= config.every
                return copy(
                        phase = if (long) LONG else SHORT,
                        done = newDone,
                        breakEnd = endAt + if (long) config.longMs else config.shortMs,
                        pausedLeftMs = null,
                        since = endAt,
                        seq = seq + 1
                )
        }

        fun afterBreak(): PomoState {
                // With no deadline, as in a paused break, the phase-entry time becomes the new
                // anchor.
                val at = breakEnd ?: since
                return copy(
                        phase = if (phase == SHORT && config.autoStart) FOCUS else READY,
                        breakEnd = null,
                        pausedLeftMs = null,
                        since = at,
                        seq = seq + 1
                )
        }

        /**
         * This is a no-op unless a break is running. Pausing after the deadline freezes a
         * remainder of 0, not a negative value.
         */
        fun pauseBreak(at: Long): PomoState =
                if (breakEnd == null || !isBreak) this
                else
                        copy(
                                breakEnd = null,
                                pausedLeftMs = (breakEnd - at).coerceAtLeast(0),
                                since = at,
                                seq = seq + 1
                        )

        /** Ms left on the break at [now]; a paused break returns its frozen remainder. */
        fun breakLeftMs(now: Long): Long =
                pausedLeftMs ?: breakEnd?.let { (it - now).coerceAtLeast(0) } ?: 0

        /**
         * The deadline is rebuilt from the resume time, so time spent paused never counts against
         * the break.
         */
        fun resumeBreak(at: Long): PomoState =
                if (pausedLeftMs == null || !isBreak) this
                else
                        copy(
                                breakEnd = at + pausedLeftMs,
                                pausedLeftMs = null,
                                since = at,
                                seq = seq + 1
                        )

        /**
         * Go straight to a focus block. Once the cycle is complete a fresh
         * one replaces it; otherwise the current cycle continues.
         */
        fun skipToFocus(at: Long): PomoState =
                when {
                        // A fresh cycle takes a new id and done = 0, but seq continues from the
                        // old value so it keeps increasing.
                        done >= config.every -> startCycle(config, at).copy(seq = seq + 1)
                        else -> copy(phase = FOCUS, breakEnd = null, pausedLeftMs = null, since = at, seq = seq + 1)
                }

        companion object {
                const val READY = "ready" // between blocks
                const val FOCUS = "focus" // focus block running
                const val SHORT = "short" // running (or paused) short break
                const val LONG = "long" // running (or paused) long break

                /** Cycle left behind this long gets treated as abandoned. */
                const val STALE_MS = 2 * 3_600_000L

                /** Recorded focus this much short of focusMs still counts as a full block. */
                const val FULL_BLOCK_SLACK_MS = 1_000L

                /**
                 * The id is the start timestamp and seq starts at 1.
                 */
                fun startCycle(config: PomoConfig, at: Long): PomoState =
                        PomoState(at, config, FOCUS, 0, null, null, at, 1)
        }
}
