/*
 * Tests the daily goal widget against the app DB. WidgetDb.daily reads today's time, the goal, the
 * streak and the colour from sessions, settings and pending stops, and DailyGoalWidgetProvider
 * draws them as a ring bitmap under native graphics. The settings helper inserts the single
 * settings row with a fixed colour. Each test supplies the goal hours, the seven study-day flags
 * and optional per-day goals.
 */
package com.solvalix.StudyTrack.widget

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.ChartTestSupport.ctx
import com.solvalix.StudyTrack.widget.ChartTestSupport.find
import com.solvalix.StudyTrack.widget.ChartTestSupport.db
import com.solvalix.StudyTrack.widget.ChartTestSupport.place
import com.solvalix.StudyTrack.widget.ChartTestSupport.session
import com.solvalix.StudyTrack.widget.ChartTestSupport.today
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoalWidgetTest {
    /**
     * Date key n days before today's study date.
     */
    private fun daysAgo(n: Int) = WidgetDb.keyOf(WidgetDb.todayStudyCal(ctx).apply { add(Calendar.DAY_OF_MONTH, -n) })
    private val settings = "INSERT INTO settings (id, goal_hours, primary_color, study_days, goal_by_day) VALUES (1, ?, '#123456', ?, ?)"

    /**
     * Samples one pixel on the vertical centre line near the top of the ring bitmap, so two
     * drawings can be compared.
     */
    private fun ringPixel() = (place(8, DailyGoalWidgetProvider()).find<ImageView>(R.id.goalRing).drawable as BitmapDrawable)
        .bitmap.let { it.getPixel(it.width / 2, (it.height * 0.0756f).toInt()) }

    // Today's time against the goal, with the streak, drawn as the ring.
    @Test fun goalRingFromDb() {
        // Sessions today, yesterday and three days ago; the gap two days ago ends the streak at 2.
        db(settings to arrayOf(2.0, "1111111", null), session(today(), 3600), session(daysAgo(1), 600), session(daysAgo(3), 600))
        val d = WidgetDb.daily(ctx)
        assertEquals(3600L, d.todaySec)
        assertEquals(2f, d.goalHours)
        assertEquals(2, d.streak)
        assertEquals("#123456", d.primary)
        val bmp = (place(8, DailyGoalWidgetProvider()).find<ImageView>(R.id.goalRing).drawable as BitmapDrawable).bitmap
        // The ring is 144 dp wide, converted to pixels with the screen density.
        assertEquals((144 * ctx.resources.displayMetrics.density).toInt(), bmp.width)
    }

    // The per-day goal wins over goal_hours; pending stops count toward today and the streak.
    @Test fun perDayGoalAndPendingStops() {
        // Seven per-day goals of 3.5 h, so the goal is 3.5 whichever day today is.
        val byDay = JSONArray(List(7) { 3.5 }).toString()
        db(settings to arrayOf(2.0, "1111111", byDay))
        // There are no DB sessions, so the 60 s pending stop alone gives today's time and a streak
        // of 1.
        WidgetContract.put(ctx, "pendingStops" to JSONArray().put(JSONObject()
            .put("startMs", System.currentTimeMillis() - 60_000).put("durationSec", 60)).toString())
        val d = WidgetDb.daily(ctx)
        assertEquals(3.5f, d.goalHours)
        assertEquals(60L, d.todaySec)
        assertEquals(1, d.streak)
    }

    // A rest day (today's flag off) draws the muted ring instead of the progress arc.
    @Test fun restDayRingDiffers() {
        // Today's index with Sunday as 0, matching the position of its flag in study_days.
        val dow = WidgetDb.todayStudyCal(ctx).get(Calendar.DAY_OF_WEEK) - 1
        db(settings to arrayOf(1.0, "1111111", null), session(today(), 3600))
        val done = ringPixel()
        // Rewrites study_days with only today's flag off; on a Tuesday (2) this gives 1101111.
        db("UPDATE settings SET study_days = ?" to arrayOf<Any?>(CharArray(7) { if (it == dow) '0' else '1' }.concatToString()))
        assertNotEquals(done, ringPixel())
    }
}
