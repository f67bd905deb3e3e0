/*
 * Checks how cloud stops kept in widget prefs are reconciled with the app's SQLite sessions. Stops
 * that match a DB session or a deleted session are filtered out and pruned, and only the rest add
 * to today's total. The stop helper builds one stop JSON with run id, start, end and duration from
 * a length in minutes.
 */
package com.solvalix.StudyTrack.widget

import com.solvalix.StudyTrack.widget.ChartTestSupport.ctx
import com.solvalix.StudyTrack.widget.ChartTestSupport.db
import com.solvalix.StudyTrack.widget.ChartTestSupport.session
import com.solvalix.StudyTrack.widget.ChartTestSupport.today
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartDbRulesTest {
    private val now = System.currentTimeMillis()
    /**
     * For example, min = 30 gives durationSec 1800 and endMs of start plus 1,800,000.
     */
    private fun stop(run: Long, start: Long, min: Int) = JSONObject().put("run", run).put("startMs", start)
        .put("endMs", start + min * 60_000L).put("durationSec", min * 60L)

    // Without a readable DB no cloud stop is found synced, so prune keeps them all.
    @Test fun cloudStopsKeptWithoutDb() {
        val cloud = JSONArray().put(stop(1, now - 3_600_000L, 30)).toString()
        WidgetContract.put(ctx, "cloudStops" to cloud)
        assertEquals(0, WidgetDb.pruneCloudStops(ctx))
        assertEquals(cloud, WidgetContract.str(ctx, "cloudStops", ""))
    }

    // Cloud stops already in the DB (run start within 5 s, deleted too) are not counted again.
    @Test fun cloudStopsDedupedAgainstDb() {
        val t0 = now - 3 * 3_600_000L
        // The session starts 3 s after t0 and a deleted row sits at t0 + 10 min. The first two
        // cloud stops therefore match, and only the third, at t0 + 160 min, stays unsynced.
        db(session(today(), 1800, start = t0 + 3_000),
            "INSERT INTO deleted_sessions (start_time) VALUES (?)" to arrayOf<Any?>(t0 + 600_000))
        val cloud = JSONArray().put(stop(t0, t0, 30)).put(stop(t0 + 600_000, t0 + 600_000, 5))
            .put(stop(2, t0 + 9_600_000, 10))
        val kept = WidgetDb.unsyncedCloudStops(ctx, cloud)
        assertEquals(listOf(t0 + 9_600_000), (0 until kept.length()).map { kept.getJSONObject(it).getLong("startMs") })
        WidgetContract.put(ctx, "cloudStops" to cloud.toString())
        // Today's total is the 1800 s DB session plus the unsynced 10-minute stop.
        assertEquals(1800L + 600, WidgetDb.todayTotalSec(ctx))
        // The result is the number of stops removed: two here, against zero when no DB exists.
        assertEquals(2, WidgetDb.pruneCloudStops(ctx))
    }
}
