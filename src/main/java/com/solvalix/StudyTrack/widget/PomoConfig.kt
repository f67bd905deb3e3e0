/*
 * Holds a Pomodoro schedule as millisecond durations, a long-break interval and an auto-start
 * flag, and converts it to and from a JSONObject. Parsing through fromJson always passes the
 * result through sanitized, so values read back are rounded to whole minutes and clamped. A config
 * built directly is not clamped until sanitized is called. CLASSIC is the default 25/5/15-minute
 * schedule with a long break every 4 blocks.
 */
package com.solvalix.StudyTrack.widget

import org.json.JSONObject

/**
 * Pomodoro schedule. Durations are stored in milliseconds; [sanitized]
 * clamps every field to whole minutes within fixed ranges. Serialized
 * with [toJson] / [fromJson].
 */
data class PomoConfig(
        val focusMs: Long,
        val shortMs: Long,
        val longMs: Long,
        val every: Int,
        val autoStart: Boolean
) {
        /** Clamp to minute ranges (focus 5–90, short 1–30, long 5–60) and every 2–8. */
        fun sanitized(): PomoConfig =
                PomoConfig(
                        clampMin(focusMs, 5, 90),
                        clampMin(shortMs, 1, 30),
                        clampMin(longMs, 5, 60),
                        every.coerceIn(2, 8),
                        autoStart
                )

        /**
         * Keys match the ones fromJson reads, so a round trip keeps every field.
         */
        fun toJson(): JSONObject =
                JSONObject()
                        .put("focusMs", focusMs)
                        .put("shortMs", shortMs)
                        .put("longMs", longMs)
                        .put("every", every)
                        .put("autoStart", autoStart)

        companion object {
                // One minute in ms, the unit clampMin rounds to.
                const val MIN = 60_000L

                val CLASSIC =
                        PomoConfig(
                                focusMs = 25 * MIN,
                                shortMs = 5 * MIN,
                                longMs = 15 * MIN,
                                every = 4,
                                autoStart = true
                        )

                // Rounds to the nearest minute, clamps in minutes, then converts back; e.g. 90,000
                // ms is 1.5 min, rounds to 2, stays within 1–30 and returns 120,000 ms.
                private fun clampMin(ms: Long, lo: Long, hi: Long): Long =
                        Math.round(ms / MIN.toDouble()).coerceIn(lo, hi) * MIN

                // getLong and getInt throw on a missing or non-numeric key, which the catch turns
                // into null; a missing autoStart defaults to true.
                fun fromJson(o: JSONObject?): PomoConfig? {
                        if (o == null) return null
                        return try {
                                PomoConfig(
                                                o.getLong("focusMs"),
                                                o.getLong("shortMs"),
                                                o.getLong("longMs"),
                                                o.getInt("every"),
                                                o.optBoolean("autoStart", true)
                                        )
                                        .sanitized()
                        } catch (_: Exception) {
                                // Any parse failure gives null rather than a partial config, so
                                // callers such as widgetConfig can fall back.
                                null
                        }
                }
        }
}
