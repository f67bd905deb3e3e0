package com.solvalix.StudyTrack.widget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Random

/**
 * Picks the quote rotation for one widget, one quote per minute starting
 * now, from the mood pools stored under "quotePool".
 */
object QuotePicker {
    /** Session elapsed below which the "start" mood is picked. */
    private const val START_WINDOW_MS = 3 * 60_000L
    /** Session elapsed from which long-session moods (push/reassure) are picked. */
    private const val LONG_SESSION_MS = 45 * 60_000L

    /**
     * Rotation for one widget: up to [count] quotes at minute offsets
     * 0, 1, 2 …, each mood picked for the local hour at that offset. Each
     * mood's pool is shuffled with a seed from the study day, the half-hour
     * and [appWidgetId], then dealt in order. Stops early when a mood has
     * no quotes.
     */
    fun pickRun(context: Context, appWidgetId: Int, count: Int): List<String> {
        // A missing or unparsable quotePool yields no quotes.
        val pool = runCatching { JSONObject(WidgetContract.str(context, "quotePool", "")) }.getOrNull()
                ?: return emptyList()
        val now = System.currentTimeMillis()
        // The seed is fixed per study day, 30-minute bucket and widget. Re-picking within the same
        // half hour repeats the rotation, while different widgets get different orders.
        val seed =
                "${WidgetDb.keyOf(WidgetDb.todayStudyCal(context))}|${now / 60_000 / 30}|$appWidgetId".hashCode().toLong()
        val running = WidgetContract.bool(context, "isRunning", false)
        val paused = WidgetContract.bool(context, "paused", false)
        // Not running means 0. Otherwise it is the banked time plus the live span since
        // startEpochMs. The live span is skipped when paused or when startEpochMs is 0, and
        // clamped at 0 against clock skew.
        val sessionElapsed =
                if (!running) 0L
                else
                        WidgetContract.long_(context, "baseElapsedMs", 0L) +
                                if (paused) 0L
                                else
                                        WidgetContract.long_(context, "startEpochMs", 0L).takeIf { it > 0L }
                                                ?.let { (now - it).coerceAtLeast(0L) }
                                                ?: 0L

        val deals = HashMap<String, List<String>>()
        // Each mood is shuffled once and cached. Offsetting the seed by the mood's hash keeps
        // pools from sharing one ordering.
        fun deck(mood: String): List<String> =
                deals.getOrPut(mood) {
                    val arr = pool.optJSONArray(mood) ?: JSONArray()
                    (0 until arr.length())
                            .map { arr.optString(it) }
                            .filter { it.isNotEmpty() }
                            .shuffled(Random(seed + mood.hashCode()))
                }
        val cursor = HashMap<String, Int>()
        // Local hour at each minute offset.
        val real = Calendar.getInstance()
        // One roll is drawn per minute in slot order, so adding or reordering draws changes every
        // later mood.
        val rng = Random(seed)
        val out = ArrayList<String>(count)
        for (minute in 0 until count) {
            val t = now + minute * 60_000L
            real.timeInMillis = t
            val hour = real.get(Calendar.HOUR_OF_DAY)
            // Idle: morning hours (5–9) pick the start mood; other hours skip it.
            val elapsed = if (running) (sessionElapsed + if (paused) 0L else minute * 60_000L) else if (hour in 5..9) 0L else START_WINDOW_MS
            val mood = pickMood(elapsed, hour, rng.nextDouble())
            val list = deck(mood)
            // A mood with no quotes ends the rotation early, returning only the slots already
            // filled.
            if (list.isEmpty()) return out
            val index = cursor.getOrDefault(mood, 0)
            cursor[mood] = index + 1
            // Cycling the deck repeats quotes once count exceeds the pool size.
            out.add(list[index % list.size])
        }
        return out
    }

    /** Mood for one slot: "start" early in a session, "reassure" at night (23–5),
     * push/reassure on long sessions, otherwise focus/growth/push by [roll]. */
    fun pickMood(elapsedMs: Long, hour: Int, roll: Double): String =
            when {
                // Check order matters: an early session gets "start" even at night, and night
                // overrides the long-session moods.
                elapsedMs < START_WINDOW_MS -> "start"
                hour >= 23 || hour < 5 -> "reassure"
                elapsedMs >= LONG_SESSION_MS ->
                        when {
                            roll < 0.5 -> "push"
                            else -> "reassure"
                        }
                else ->
                        when {
                            roll < 1.0 / 3 -> "focus"
                            roll < 2.0 / 3 -> "growth"
                            else -> "push"
                        }
            }
}
