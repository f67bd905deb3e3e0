package com.solvalix.StudyTrack.widget

import i18n.LocaleHelper
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only access to the app's SQLite database for the widgets.
 *  - Study time = DB sessions plus pending stops (pendingStops and recent cloudStops)
 *    that are not yet in the DB (matched by run start or >50% time overlap).
 *  - Goal, per-day goal, study-day mask and colors come from the DB settings row.
 */
object WidgetDb {

    /**
     * There are sixteen fallback colors; indexes wrap with a modulo.
     */
    private val PALETTE = listOf(
        "#6366F1", "#EC4899", "#F59E0B", "#10B981", "#3B82F6",
        "#8B5CF6", "#EF4444", "#06B6D4", "#F97316", "#14B8A6",
        "#A855F7", "#84CC16", "#E11D48", "#0EA5E9", "#D946EF", "#CA8A04",
    )

    /** "1111111" = study every day. */
    const val EVERY_DAY = "1111111"

    /** Cloud stops that ended longer ago than this (48 h) are dropped. */
    private const val CLOUD_STOP_MAX_AGE_MS = 172_800_000L

    /** Date key format (yyyy-MM-dd) and month key format (yyyy-MM). */
    private val dateFmt get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Both formatters are getters, so each access builds a new SimpleDateFormat and no instance is
     * shared between threads.
     */
    private val ymFmt get() = SimpleDateFormat("yyyy-MM", Locale.US)

    private fun dayCal(context: Context, ms: Long): Calendar {
        val c = Calendar.getInstance()
        c.timeInMillis = ms
        // Subtracting the day-start offset makes times before the configured start belong to the
        // previous study day. With a 240-minute start, 02:30 on the 10th becomes 22:30 on the 9th,
        // so its key is the 9th.
        c.add(Calendar.MINUTE, -WidgetContract.dayStartMinutes(context))
        return c
    }

    private fun dayKey(context: Context, ms: Long): String = dateFmt.format(dayCal(context, ms).time)
    private fun todayCal(context: Context): Calendar = dayCal(context, System.currentTimeMillis())
    private fun today(context: Context): String = dateFmt.format(todayCal(context).time)

    fun shortWeekdayNames(context: Context, startsOn: Int): List<String> {
        val locale = LocaleHelper.currentLocale(context)
        val fmt = SimpleDateFormat("EEE", locale)
        val c = Calendar.getInstance()
        // The double modulo maps any startsOn to 0..6, so -1 gives 6 (Saturday the 13th). Noon
        // keeps the date clear of midnight shifts.
        c.set(2024, Calendar.JANUARY, 7 + ((startsOn % 7) + 7) % 7, 12, 0, 0) // 2024-01-07 = Sunday
        val out = MutableList(7) { "" }
        repeat(7) { out[it] = fmt.format(c.time); c.add(Calendar.DAY_OF_MONTH, 1) }
        return out
    }

    /** Goal hours for [date]: the per-day goal [Sun..Sat] if set, else [goalHours]. */
    fun goalForDate(goalHours: Float, goalByDay: FloatArray?, date: String): Float {
        if (goalByDay != null) {
            try {
                val c = Calendar.getInstance(); c.time = dateFmt.parse(date)!!
                // DAY_OF_WEEK runs 1..7 from Sunday, giving index 0..6. A parse failure falls back
                // to [goalHours].
                return goalByDay[c.get(Calendar.DAY_OF_WEEK) - 1]
            } catch (_: Exception) {}
        }
        return goalHours
    }

    /** active study weekdays mask ("1111111" Sun..Sat) -> is [cal] an active day? */
    fun isStudyDay(mask: String, cal: Calendar): Boolean {
        // A mask of the wrong length, or one with no '1', counts as every day, so there is always
        // at least one active day.
        val m = if (mask.length == 7 && mask.contains('1')) mask else EVERY_DAY
        return m[cal.get(Calendar.DAY_OF_WEEK) - 1] == '1'
    }

    fun keyOf(cal: Calendar): String = dateFmt.format(cal.time)

    // ---------- database ----------

    private val sampleMode = ThreadLocal<String>()
    /**
     * The sample flag is per thread, so other threads keep reading the real DB.
     */
    val isSampleMode: Boolean get() = sampleMode.get() != null

    /**
     * Runs [block] with synthetic sample sessions instead of the real DB:
     * [open] returns null and the pending stops come from the sample history.
     */
    fun <T> withSampleData(context: Context, block: () -> T): T {
        sampleMode.set(sampleHistory(context))
        // finally clears the flag even if [block] throws, so the thread does not stay in sample
        // mode.
        try { return block() } finally { sampleMode.remove() }
    }

    /** Up to four stored subjects with their colors, or a default set, for the sample data. */
    fun sampleSubjects(context: Context): List<Pair<String, String>> {
        val colors = try { JSONObject(WidgetContract.str(context, "subjectColors", "{}")) }
        catch (e: Exception) { JSONObject() }
        // "All" and empty names are dropped before the first four are taken. If none remain, three
        // default names are used.
        val names = try {
            val a = JSONArray(WidgetContract.str(context, "subjects", "[]"))
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() && it != "All" }
        } catch (e: Exception) { emptyList() }.take(4)
            .ifEmpty { listOf("Math", "Physics", "Biology") }
        // A stored color wins; otherwise the palette color at the subject's index is used.
        return names.mapIndexed { i, n ->
            n to (colors.optString(n, "").ifEmpty { PALETTE[i % PALETTE.size] })
        }
    }

    /** Deterministic 120 days of sample sessions (seeded Random + fixed offsets). */
    private fun sampleHistory(context: Context): String {
        val subjects = sampleSubjects(context).map { it.first }
        // The fixed seed gives the same pattern on every run, but the dates move with the current
        // time.
        val rnd = Random(7)
        val arr = JSONArray()
        fun add(subject: String, startMs: Long, min: Int) {
            // durationSec always equals (endMs - startMs) / 1000, matching the fields the pending
            // readers use.
            arr.put(JSONObject().put("subject", subject).put("durationSec", min * 60L)
                .put("startMs", startMs).put("endMs", startMs + min * 60_000L))
        }
        val nowMs = System.currentTimeMillis()
        val startMin = WidgetContract.dayStartMinutes(context)
        for (back in 120 downTo 1) {
            // The study-day start in wall-clock time: midnight of the shifted date plus the
            // offset.
            val day = todayCal(context).apply {
                add(Calendar.DAY_OF_MONTH, -back); set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                add(Calendar.MINUTE, startMin)
            }
            // About 18% of the days get no sessions.
            if (rnd.nextFloat() < 0.18f) continue // rest day
            // There are one to three blocks per day. Block i starts 8 + 4i to 10 + 4i hours after
            // the day start, plus 0–44 min, and lasts 20–90 min.
            repeat(rnd.nextInt(3) + 1) { i ->
                val hour = 8 + i * 4 + rnd.nextInt(3)
                add(subjects[rnd.nextInt(subjects.size)],
                    day.timeInMillis + hour * 3_600_000L +
                        rnd.nextInt(45) * 60_000L, 20 + rnd.nextInt(71))
            }
        }
        // Today: a few blocks that started earlier today
        val todayStart = todayCal(context).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            add(Calendar.MINUTE, startMin)
        }.timeInMillis
        // Each Triple holds a subject index, the minutes before now the block starts, and its
        // duration. For (2, 75, 45), the block starts 75 min ago and ends 30 min ago.
        listOf(Triple(0, 300, 50), Triple(1, 180, 35), Triple(2, 75, 45)).forEach { (si, endBack, dur) ->
            val start = nowMs - endBack * 60_000L
            if (start >= todayStart)
                // Capping at endBack - 5 makes every block end at least 5 min before now. The
                // modulo covers lists with fewer than three subjects.
                add(subjects[si % subjects.size], start, dur.coerceAtMost(endBack - 5))
        }
        return arr.toString()
    }

    private fun open(context: Context): SQLiteDatabase? {
        // In sample mode every DB read is skipped, and callers keep their defaults: goal 2, the
        // default primary color and every day.
        if (sampleMode.get() != null) return null
        val f = File(context.filesDir, "SQLite/StudyTrack.db")
        if (!f.exists()) return null
        // The database is opened read-only. Any open failure is treated like a missing file.
        return try { SQLiteDatabase.openDatabase(f.path, null, SQLiteDatabase.OPEN_READONLY) }
        catch (e: Exception) { null }
    }

    private data class SettingsRow(
        val colors: JSONObject, val goalHours: Float, val primary: String,
        val studyDays: String, val goalByDay: FloatArray?,
    )

    /** Colors, goal, primary color, study days and per-day goals from the settings row (id=1). */
    private fun readSettings(db: SQLiteDatabase): SettingsRow {
        var colors = JSONObject()
        var goal = 2f
        var primary = "#5a80f5"
        var studyDays = EVERY_DAY
        var goalByDay: FloatArray? = null
        /**
         * Each column group is read in its own query. A missing study_days or goal_by_day column
         * then loses only that field, and any failure keeps the defaults above.
         */
        try {
            db.rawQuery(
                "SELECT subject_colors, goal_hours, primary_color FROM settings WHERE id = 1", null,
            ).use { c ->
                if (c.moveToFirst()) {
                    try { colors = JSONObject(c.getString(0) ?: "{}") } catch (_: Exception) {}
                    goal = c.getDouble(1).toFloat()
                    primary = c.getString(2) ?: primary
                }
            }
        } catch (_: Exception) {}
        try {
            db.rawQuery("SELECT study_days FROM settings WHERE id = 1", null)
                .use { c -> if (c.moveToFirst()) studyDays = c.getString(0) ?: studyDays }
        } catch (_: Exception) {}
        try {
            db.rawQuery("SELECT goal_by_day FROM settings WHERE id = 1", null).use { c ->
                if (c.moveToFirst()) goalByDay = parseGoalByDay(c.getString(0))
            }
        } catch (_: Exception) {}
        return SettingsRow(colors, goal, primary, studyDays, goalByDay)
    }

    /** Parses `goal_by_day` as seven positive hour values [Sun..Sat]; null otherwise. */
    fun parseGoalByDay(raw: String?): FloatArray? {
        if (raw.isNullOrBlank()) return null
        return try {
            val arr = JSONArray(raw)
            if (arr.length() != 7) return null
            val out = FloatArray(7)
            for (i in 0 until 7) out[i] = arr.getDouble(i).toFloat()
            // One zero, negative, NaN or non-numeric entry rejects the whole array, and the single
            // goal is used instead.
            if (out.all { !it.isNaN() && it > 0f }) out else null
        } catch (_: Exception) { null }
    }

    private fun startNear(db: SQLiteDatabase, table: String, t: Long): Boolean = try {
        // BETWEEN is inclusive. For a run of 1_000_000 it matches starts from 995_000 to
        // 1_005_000.
        db.rawQuery("SELECT 1 FROM $table WHERE start_time BETWEEN ? AND ? LIMIT 1",
            arrayOf((t - RUN_MATCH_WINDOW_MS).toString(), (t + RUN_MATCH_WINDOW_MS).toString()))
            .use { it.moveToFirst() }
    } catch (_: Exception) { false }

    /** A stop's run start matches a row starting within ±5 s of it. */
    private const val RUN_MATCH_WINDOW_MS = 5_000L

    /**
     * A stop is already in the DB if a session (or deleted session) starts near its run
     * start, or if DB sessions overlap more than half of its duration.
     */
    private fun isAccountedFor(db: SQLiteDatabase, s: JSONObject): Boolean {
        val run = s.optLong("run")
        // A match in deleted_sessions also counts, so a stop whose session was deleted is not
        // added back as pending.
        if (run > 0L && (startNear(db, "sessions", run) || startNear(db, "deleted_sessions", run))) return true
        val st = s.optLong("startMs"); val en = s.optLong("endMs"); val dur = s.optLong("durationSec") * 1000
        // Missing or inverted times and a zero duration leave the stop unaccounted, so it stays
        // pending.
        if (st <= 0 || en <= st || dur <= 0) return false
        // This is strictly more than half of the stop's stated duration, not of endMs - startMs.
        // For a 60-minute stop, 31 overlapping minutes count as synced and 30 do not.
        return overlapMs(db, st, en) * 2 > dur
    }

    private fun overlapMs(db: SQLiteDatabase, st: Long, en: Long): Long = try {
        // Sums the overlap of every session that intersects [st, en].
        db.rawQuery(
            "SELECT start_time, COALESCE(end_time, start_time + duration * 1000) FROM sessions " +
                "WHERE start_time < ? AND COALESCE(end_time, start_time + duration * 1000) > ?",
            arrayOf(en.toString(), st.toString()),
        ).use { c ->
            var total = 0L
            while (c.moveToNext()) {
                // Each session is clipped to [st, en], and the clipped overlaps are summed. Any
                // query failure returns 0, so the stop is treated as unsynced.
                total += (minOf(en, c.getLong(1)) - maxOf(st, c.getLong(0))).coerceAtLeast(0)
            }
            total
        }
    } catch (_: Exception) { 0L }

    // ---------- pending stops ----------

    /** pendingStops plus the cloud stops that are not yet in the DB (sample data in sample mode). */
    private fun pendingStopsJson(context: Context): String {
        sampleMode.get()?.let { return it }
        val pending = WidgetContract.str(context, "pendingStops", "[]")
        val cloud = try { JSONArray(WidgetContract.str(context, "cloudStops", "[]")) }
        catch (_: Exception) { return pending }
        if (cloud.length() == 0) return pending
        // Unparsable pendingStops is replaced by an empty array, so the unsynced cloud stops are
        // still returned.
        val merged = try { JSONArray(pending) } catch (_: Exception) { JSONArray() }
        // Only cloud stops are checked against the DB; pendingStops entries are merged as they
        // are.
        val unsynced = unsyncedCloudStops(context, cloud)
        for (i in 0 until unsynced.length()) merged.put(unsynced.get(i))
        return merged.toString()
    }

    /** Cloud stops that ended within 48 h and are not yet in the DB; empty without a DB. */
    fun unsyncedCloudStops(context: Context, stops: JSONArray): JSONArray {
        val db = open(context) ?: return JSONArray()
        return unsyncedCloudStops(db, stops)
    }

    /** The same, over a database already open; closes it. */
    private fun unsyncedCloudStops(db: SQLiteDatabase, stops: JSONArray): JSONArray {
        val out = JSONArray()
        val now = System.currentTimeMillis()
        try {
            for (i in 0 until stops.length()) {
                val stop = stops.optJSONObject(i) ?: continue
                // A missing endMs reads as 0 and is always older than 48 h. An endMs in the future
                // gives a negative age and is kept.
                if (now - stop.optLong("endMs") <= CLOUD_STOP_MAX_AGE_MS && !isAccountedFor(db, stop)) {
                    out.put(stop)
                }
            }
        } finally {
            db.close()
        }
        return out
    }

    /** Drops synced or expired cloud stops; returns how many were removed. */
    fun pruneCloudStops(context: Context): Int {
        val stops = try { JSONArray(WidgetContract.str(context, "cloudStops", "[]")) }
        catch (_: Exception) { JSONArray() }
        if (stops.length() == 0) return 0
        // Without a readable DB, including in sample mode, no stop can be found synced, so the
        // stored cloudStops list is left as it is.
        val db = open(context) ?: return 0
        val kept = unsyncedCloudStops(db, stops)
        WidgetContract.put(context, "cloudStops" to kept.toString())
        return stops.length() - kept.length()
    }

    // ---------- aggregation ----------

    /** study-day key -> total pending seconds. */
    private fun pendingByDate(context: Context): Map<String, Long> {
        val map = HashMap<String, Long>()
        try {
            val a = JSONArray(pendingStopsJson(context))
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                // The whole duration goes to the study day of the start, even if the stop runs
                // past the next day start. A missing startMs reads as 0.
                val k = dayKey(context, s.optLong("startMs"))
                map[k] = (map[k] ?: 0L) + s.optLong("durationSec")
            }
        } catch (_: Exception) {}
        return map
    }

    /** subject -> pending seconds for one study day (an empty subject counts as All). */
    private fun pendingSubjectsForDate(context: Context, date: String): Map<String, Long> {
        val map = LinkedHashMap<String, Long>()
        try {
            val a = JSONArray(pendingStopsJson(context))
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                if (dayKey(context, s.optLong("startMs")) != date) continue
                // The default covers only a missing key; an empty subject becomes "All" through
                // ifEmpty.
                val subject = s.optString("subject", "All").ifEmpty { "All" }
                map[subject] = (map[subject] ?: 0L) + s.optLong("durationSec")
            }
        } catch (_: Exception) {}
        return map
    }

    /** Today's total, goal, streak and colors for the goal widget. */
    data class GoalData(
        val todaySec: Long,
        val goalHours: Float,
        val streak: Int,
        val primary: String,
        val studyDays: String,
    )

    /**
     * Current study streak: consecutive active days ending today or yesterday.
     * Active = any date with DB sessions or pending stops.
     */
    private fun computeStreak(context: Context, dbDates: List<String>, pendingDates: Set<String>): Int {
        val active = HashSet(dbDates).also { it.addAll(pendingDates) }
        if (active.isEmpty()) return 0
        val sorted = active.sorted()
        val today = today(context)
        val yesterday = todayCal(context).apply { add(Calendar.DAY_OF_MONTH, -1) }.let { dateFmt.format(it.time) }
        // Sorted ascending: the newest date is last.
        if (sorted.last() != today && sorted.last() != yesterday) return 0
        var streak = 1
        /**
         * Walk back while each earlier date is exactly one calendar day before. {06-08, 06-09,
         * 06-10} with today 06-10 gives 3.
         */
        for (i in sorted.size - 1 downTo 1) {
            val date = dateFmt.parse(sorted[i]) ?: break
            val cur = Calendar.getInstance().apply { time = date }
            cur.add(Calendar.DAY_OF_MONTH, -1)
            if (dateFmt.format(cur.time) == sorted[i - 1]) streak++ else break
        }
        return streak
    }

    fun daily(context: Context): GoalData {
        val pending = pendingByDate(context)
        val today = today(context)
        var sec = pending[today] ?: 0L
        val allDates = ArrayList<String>()
        var primary = "#5a80f5"
        var studyDays = EVERY_DAY
        var goal = 2f
        open(context)?.use { db ->
            val s = readSettings(db); primary = s.primary; studyDays = s.studyDays
            goal = goalForDate(s.goalHours, s.goalByDay, today)
            try {
                db.rawQuery("SELECT COALESCE(SUM(duration),0) FROM sessions WHERE date = ?", arrayOf(today))
                    .use { if (it.moveToFirst()) sec += it.getLong(0) }
            } catch (_: Exception) {}
            try {
                db.rawQuery("SELECT DISTINCT date FROM sessions", null)
                    .use { while (it.moveToNext()) allDates.add(it.getString(0)) }
            } catch (_: Exception) {}
        }
        return GoalData(sec, goal, computeStreak(context, allDates, pending.keys), primary, studyDays)
    }

    /** Today's study seconds: DB sessions plus pending stops. */
    fun todayTotalSec(context: Context): Long {
        val today = today(context)
        var sec = pendingByDate(context)[today] ?: 0L
        open(context)?.use { db ->
            try {
                db.rawQuery("SELECT COALESCE(SUM(duration),0) FROM sessions WHERE date = ?", arrayOf(today))
                    .use { if (it.moveToFirst()) sec += it.getLong(0) }
            } catch (_: Exception) {}
        }
        return sec
    }

    /** subject -> {total sec}, label, color for today (All included). */
    data class SubjectSlice(val name: String, val seconds: Long, val color: String)
    data class DailyShare(val slices: List<SubjectSlice>, val totalSec: Long)

    fun dailySubjects(context: Context): DailyShare {
        val today = today(context)
        val totals = LinkedHashMap<String, Long>()
        var colors = sampleColors(context)
        open(context)?.use { db ->
            colors = readSettings(db).colors
            try {
                db.rawQuery(
                    "SELECT subject, SUM(duration) FROM sessions WHERE date = ? GROUP BY subject", arrayOf(today),
                ).use { c -> while (c.moveToNext()) totals[c.getString(0) ?: "All"] = (totals[c.getString(0) ?: "All"] ?: 0L) + c.getLong(1) }
            } catch (_: Exception) {}
        }
        for ((subj, sec) in pendingSubjectsForDate(context, today)) totals[subj] = (totals[subj] ?: 0L) + sec

        /**
         * Fallback colors are picked by rank, so the same subject can get another palette color on
         * another day.
         */
        val slices = totals.entries.sortedByDescending { it.value }.mapIndexed { i, (subj, sec) ->
            val color = colors.optString(subj, "").ifEmpty { PALETTE[i % PALETTE.size] }
            SubjectSlice(WidgetContract.subjectLabel(context, subj), sec, color)
        }
        return DailyShare(slices, slices.sumOf { it.seconds })
    }

    // ---------- timeline (today only: blocks + subject totals + its own day start) ----------

    data class TimelineBlock(val subject: String, val startMs: Long, val endMs: Long, val color: String)
    data class TimelineSubject(val key: String, val name: String, val seconds: Long, val color: String)
    data class Timeline(
        val blocks: List<TimelineBlock>, val totalSec: Long, val dayStartMs: Long,
        val subjects: List<TimelineSubject>,
    )

    /** Stored subject colors in sample mode; empty otherwise. */
    private fun sampleColors(context: Context): JSONObject = if (sampleMode.get() != null)
        try { JSONObject(WidgetContract.str(context, "subjectColors", "{}")) } catch (_: Exception) { JSONObject() }
    else JSONObject()

    /**
     * A subject missing from [palette] gets index -1, coerced to 0, which is the first palette
     * color.
     */
    private fun colorOf(colors: JSONObject, palette: List<String>, subj: String): String =
        colors.optString(subj, "").ifEmpty { PALETTE[palette.indexOf(subj).coerceAtLeast(0) % PALETTE.size] }

    /** Offset in ms that moves [ms]'s study day onto [dateKey]; 0 if same day or unparseable. */
    private fun shiftOntoDay(context: Context, ms: Long, dateKey: String): Long {
        val from = dayKey(context, ms)
        if (from == dateKey) return 0L
        return try { dateFmt.parse(dateKey)!!.time - dateFmt.parse(from)!!.time } catch (_: Exception) { 0L }
    }

    fun todayTimeline(context: Context): Timeline {
        val today = today(context)
        data class B(val subj: String, val s: Long, val e: Long)
        val blocks = ArrayList<B>()
        var colors = sampleColors(context)
        val totals = LinkedHashMap<String, Long>()
        var totalSec = 0L
        open(context)?.use { db ->
            colors = readSettings(db).colors
            try {
                db.rawQuery(
                    "SELECT subject, start_time, end_time, duration FROM sessions WHERE date = ? ORDER BY start_time",
                    arrayOf(today),
                ).use { c ->
                    while (c.moveToNext()) {
                        val subj = c.getString(0) ?: "All"
                        val dur = c.getLong(3); totalSec += dur
                        totals[subj] = (totals[subj] ?: 0L) + dur
                        // These rows still count toward totalSec and the subject totals above.
                        if (c.isNull(1)) continue // rows without a start time get no block
                        val s = c.getLong(1)
                        // A NULL end_time is derived from the duration in seconds.
                        val e = if (c.isNull(2)) s + dur * 1000 else c.getLong(2)
                        // A row whose start lies on another study day is moved onto today.
                        val shift = shiftOntoDay(context, s, today)
                        blocks.add(B(subj, s + shift, e + shift))
                    }
                }
            } catch (_: Exception) {}
        }
        // Pending stops starting on today count toward the totals and the blocks.
        pendingStopsJson(context).let { json ->
            try {
                val a = JSONArray(json)
                for (i in 0 until a.length()) {
                    val st = a.optJSONObject(i) ?: continue
                    val startMs = st.optLong("startMs")
                    if (dayKey(context, startMs) != today) continue
                    val subj = st.optString("subject", "All").ifEmpty { "All" }
                    val dur = st.optLong("durationSec"); totalSec += dur
                    totals[subj] = (totals[subj] ?: 0L) + dur
                    // If endMs is missing or not after startMs, the end is derived from
                    // durationSec.
                    val endMs = st.optLong("endMs").let { if (it > startMs) it else startMs + dur * 1000 }
                    blocks.add(B(subj, startMs, endMs))
                }
            } catch (_: Exception) {}
        }
        // Ranking by total decides both the subject order and the palette fallback colors. A
        // subject's fallback color can therefore change when the ranking changes.
        val order = totals.entries.sortedByDescending { it.value }.map { it.key }
        return Timeline(
            blocks = blocks.sortedBy { it.s }
                .map { TimelineBlock(it.subj, it.s, it.e, colorOf(colors, order, it.subj)) },
            totalSec = totalSec,
            dayStartMs = todayCal(context).apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                // The study day starts at midnight of todayCal's date plus the offset. With a
                // 240-minute start at 02:00 on the 10th, this is 04:00 on the 9th.
                add(Calendar.MINUTE, WidgetContract.dayStartMinutes(context))
            }.timeInMillis,
            subjects = order.map { k ->
                TimelineSubject(k, WidgetContract.subjectLabel(context, k), totals[k] ?: 0L, colorOf(colors, order, k))
            },
        )
    }

    // ---------- week ----------

    data class DayBar(val label: String, val hours: Float)
    data class WeeklyData(val days: List<DayBar>, val todayIndex: Int, val primary: String)

    /** Day of week of [dateStr] ("yyyy-MM-dd"), 0=Sunday..6=Saturday; 0 if unparseable. */
    fun dayOfWeek(dateStr: String): Int = try {
        val c = Calendar.getInstance()
        c.time = dateFmt.parse(dateStr)!!
        /**
         * Failure also returns 0, which cannot be told apart from Sunday.
         */
        c.get(Calendar.DAY_OF_WEEK) - 1
    } catch (_: Exception) { 0 }

    /** Today's study-day calendar (shifted back by the day-start offset). */
    fun todayStudyCal(context: Context): Calendar = todayCal(context)

    /** current study-frame month key "yyyy-MM". */
    fun currentMonthKey(context: Context): String = ymFmt.format(todayCal(context).time)

    /** Calendar on the 1st of [ym] ("yyyy-MM"); null or unparseable means the current month. */
    private fun monthCal(context: Context, ym: String?): Calendar {
        // The day is set to the 1st before the year and month change, so a 31st does not roll
        // over. For example, 31 March set to February would otherwise land in March.
        val c = todayCal(context).apply { set(Calendar.DAY_OF_MONTH, 1) }
        val y = ym?.substringBefore('-')?.toIntOrNull()
        // With no '-', substringAfter returns the whole string, so "2025" gives m = 2025. That
        // fails the range check and falls back to the current month.
        val m = ym?.substringAfter('-')?.toIntOrNull()
        if (y != null && m != null && m in 1..12) {
            c.set(Calendar.YEAR, y)
            c.set(Calendar.MONTH, m - 1)
        }
        return c
    }

    /** Header text for any stored month — current-year months read "April";
     *  others include the year ("December 2025"). */
    fun monthLabel(context: Context, ym: String? = null): String {
        val locale = LocaleHelper.currentLocale(context)
        // Months of the current year use "MMMM"; other years add the year. The pattern is then
        // ordered for the locale.
        val skeleton = if (ym == null ||
            ym.substringBefore('-') == currentMonthKey(context).substringBefore('-')) "MMMM" else "MMMMy"
        val fmt = SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale)
        return fmt.format(monthCal(context, ym).time)
    }

    /** shift a "yyyy-MM" key by [delta] months. */
    fun shiftMonth(context: Context, ym: String, delta: Int): String {
        val c = monthCal(context, ym)
        c.add(Calendar.MONTH, delta)
        // "2025-01" shifted by -1 gives "2024-12".
        return ymFmt.format(c.time)
    }

    /** Single-letter weekday names starting at [startsOn] (0=Sunday). */
    fun narrowWeekdayNames(context: Context, startsOn: Int): List<String> {
        val fmt = SimpleDateFormat("EEEEE", LocaleHelper.currentLocale(context))
        val c = Calendar.getInstance()
        c.set(2024, Calendar.JANUARY, 7 + ((startsOn % 7) + 7) % 7, 12, 0, 0) // 2024-01-07 = Sunday
        return List(7) { fmt.format(c.time).also { c.add(Calendar.DAY_OF_MONTH, 1) } }
    }

    data class DayCell(val date: String, val hours: Float)
    data class MonthlyData(
        val days: List<DayCell>,
        val goalHours: Float,
        val primaryColor: String,
        val studyDays: String,
        /** per-day goal [Sun..Sat]; null = use [goalHours]. */
        val goalByDay: FloatArray? = null,
    ) {
        /** Goal hours for [date]. */
        fun goalFor(date: String): Float = goalForDate(goalHours, goalByDay, date)
    }

    /** Per-day totals (DB + pending) for [start..end], plus the study-day mask. */
    data class RangeTotals(val totals: Map<String, Long>, val studyDays: String)

    fun dailyTotals(context: Context, start: Calendar, end: Calendar): RangeTotals {
        val startKey = dateFmt.format(start.time)
        val endKey = dateFmt.format(end.time)
        val map = HashMap<String, Long>()
        var studyDays = EVERY_DAY
        open(context)?.use { db ->
            studyDays = readSettings(db).studyDays
            try {
                db.rawQuery(
                    "SELECT date, SUM(duration) FROM sessions WHERE date BETWEEN ? AND ? GROUP BY date",
                    arrayOf(startKey, endKey),
                ).use { c -> while (c.moveToNext()) map[c.getString(0)] = c.getLong(1) }
            } catch (_: Exception) {}
        }
        pendingByDate(context).forEach { (d, sec) ->
            if (d in startKey..endKey) { // ISO dates order lexicographically
                map[d] = (map[d] ?: 0L) + sec
            }
        }
        return RangeTotals(map, studyDays)
    }

    /** "start - end" label of the current week, starting on the configured weekday. */
    fun weekRangeLabel(context: Context): String {
        val locale = LocaleHelper.currentLocale(context)
        val fmt = SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale)
        val c = todayCal(context)
        val weekStartsOn = WidgetContract.weekStartsOn(context)
        // This counts the days back to the week start, and +7 keeps it non-negative. For a
        // Wednesday (3) with weeks starting Monday (1), it is (3 - 1 + 7) % 7 = 2.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - 1 - weekStartsOn + 7) % 7))
        val first = fmt.format(c.time)
        c.add(Calendar.DAY_OF_MONTH, 6)
        return first + " - " + fmt.format(c.time)
    }

    fun weekly(context: Context): WeeklyData {
        val weekStartsOn = WidgetContract.weekStartsOn(context)
        val labels = shortWeekdayNames(context, weekStartsOn)
        // This is the same offset as the week label, used both as the bar index and as the days
        // back to the first key.
        val todayIndex = (todayCal(context).get(Calendar.DAY_OF_WEEK) - 1 - weekStartsOn + 7) % 7

        val pending = pendingByDate(context)
        val cal = todayCal(context).apply { add(Calendar.DAY_OF_MONTH, -todayIndex) }
        val keys = ArrayList<String>()
        repeat(7) { keys.add(dateFmt.format(cal.time)); cal.add(Calendar.DAY_OF_MONTH, 1) }
        val dbSec = HashMap<String, Long>()
        var primary = "#5a80f5"
        open(context)?.use { db ->
            primary = readSettings(db).primary
            try {
                db.rawQuery(
                    "SELECT date, SUM(duration) FROM sessions WHERE date BETWEEN ? AND ? GROUP BY date",
                    arrayOf(keys.first(), keys.last()),
                ).use { c -> while (c.moveToNext()) dbSec[c.getString(0)] = c.getLong(1) }
            } catch (_: Exception) {}
        }
        val days = labels.mapIndexed { i, label ->
            val sec = (dbSec[keys[i]] ?: 0L) + (pending[keys[i]] ?: 0L)
            // Seconds become fractional hours; 5400 s is 1.5.
            DayBar(label, sec / 3600f)
        }
        return WeeklyData(days, todayIndex, primary)
    }

    // ---------- month ----------

    /** Per-day hours (DB + pending) of month [ym] plus the goal settings. */
    fun monthly(context: Context, ym: String? = null): MonthlyData {
        val pending = pendingByDate(context)
        val firstCal = monthCal(context, ym).apply { set(Calendar.DAY_OF_MONTH, 1) }
        val first = dateFmt.format(firstCal.time)
        // apply moves firstCal to the last day. The day loop below builds its own calendar.
        val last = dateFmt.format(firstCal.apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }.time)
        val dbSec = HashMap<String, Long>()
        var goal = 2f
        var primary = "#5a80f5"
        var studyDays = EVERY_DAY
        var goalByDay: FloatArray? = null
        open(context)?.use { db ->
            val s = readSettings(db)
            goal = s.goalHours; primary = s.primary; studyDays = s.studyDays; goalByDay = s.goalByDay
            try {
                db.rawQuery(
                    "SELECT date, SUM(duration) FROM sessions WHERE date BETWEEN ? AND ? GROUP BY date",
                    arrayOf(first, last),
                ).use { c -> while (c.moveToNext()) dbSec[c.getString(0)] = c.getLong(1) }
            } catch (_: Exception) {}
        }
        val days = mutableListOf<DayCell>()
        val c = monthCal(context, ym); c.set(Calendar.DAY_OF_MONTH, 1)
        for (d in 1..c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            c.set(Calendar.DAY_OF_MONTH, d)
            val dateStr = keyOf(c)
            val sec = (dbSec[dateStr] ?: 0L) + (pending[dateStr] ?: 0L)
            days.add(DayCell(dateStr, sec / 3600f))
        }
        return MonthlyData(days, goal, primary, studyDays, goalByDay)
    }

    /** first month-level session key ("yyyy-MM"); null = no sessions yet. */
    fun firstSessionMonth(context: Context): String? {
        var first: String? = null
        open(context)?.use { db ->
            try {
                db.rawQuery("SELECT MIN(date) FROM sessions", null).use { c ->
                    if (c.moveToNext() && !c.isNull(0)) first = c.getString(0)
                }
            } catch (_: Exception) {}
        }
        // The first seven characters are the "yyyy-MM" key; shorter values give null.
        return first?.takeIf { it.length >= 7 }?.substring(0, 7)
    }
}
