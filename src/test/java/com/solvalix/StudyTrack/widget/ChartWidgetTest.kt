/*
 * Renders the premium chart widgets under Robolectric with native graphics, so drawn bitmaps have
 * real size and pixels. Each test seeds the app DB and the widget prefs, places a widget through
 * its provider and reads the views the AppWidgetManager shadow last received. Placing the same id
 * again, or sending a provider action, re-renders that id. The isPremium flag is set before any
 * chart is expected; without it the weekly and timeline widgets show a locked label instead.
 */
package com.solvalix.StudyTrack.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.ChartTestSupport.ctx
import com.solvalix.StudyTrack.widget.ChartTestSupport.find
import com.solvalix.StudyTrack.widget.ChartTestSupport.db
import com.solvalix.StudyTrack.widget.ChartTestSupport.place
import com.solvalix.StudyTrack.widget.ChartTestSupport.session
import com.solvalix.StudyTrack.widget.ChartTestSupport.today
import com.solvalix.StudyTrack.widget.ChartTestSupport.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartWidgetTest {
    private fun text(v: android.view.View, id: Int) = v.find<TextView>(id).text.toString()

    // The weekly bars behind the gate: locked card without isPremium; the chart card, with its deep link, once set.
    @Test fun weeklyBarsLockedThenDrawnWithDeepLink() {
        // One 5400 s session today, which the total shows as 1 h 30 min.
        db(session(today(), 5400))
        val locked = place(1, WeeklyBarWidgetProvider())
        assertEquals(ctx.getString(R.string.weeklyLocked), text(locked, R.id.locked_label))
        // The locked layout has no chart image at all.
        assertNull(locked.findViewById<View>(R.id.chartImage))

        WidgetContract.put(ctx, "isPremium" to true)
        // Placing id 1 again re-renders the same widget, now with the premium layout.
        val v = place(1, WeeklyBarWidgetProvider())
        assertTrue((v.find<ImageView>(R.id.chartImage).drawable as BitmapDrawable).bitmap.width > 0)
        assertEquals(WidgetDb.weekRangeLabel(ctx), text(v, R.id.chartTitle))
        assertEquals(ctx.getString(R.string.hoursMinutesFormat, 1, 30), text(v, R.id.chartTotal))
        // Clicking the chart root opens the stats deep link on the weekly tab.
        v.find<android.view.View>(R.id.chartRoot).performClick()
        assertEquals("studytrack://stats?tab=weekly",
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    // The minute tick is armed for the next whole minute; a tick without premium locks and ends it.
    @Test fun timelineTickArmsThenStopsWithoutPremium() {
        WidgetContract.put(ctx, "isPremium" to true)
        place(3, TimelineWidgetProvider())
        val am = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The tick alarm must land on a whole minute within the coming minute: at 12:00:20 that is
        // 12:01:00.
        val at = am.peekNextScheduledAlarm()!!.triggerAtTime
        assertEquals(0L, at % 60_000L)
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + 60_000L)

        // Removing the flag and sending one tick shows the locked card on id 3 and leaves no alarm
        // scheduled.
        WidgetContract.remove(ctx, "isPremium")
        TimelineWidgetProvider().onReceive(ctx,
            Intent(ctx, TimelineWidgetProvider::class.java).setAction("com.solvalix.StudyTrack.WIDGET_TIMELINE_TICK"))
        assertEquals(ctx.getString(R.string.timelineLocked), text(view(3), R.id.locked_label))
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    /**
     * Sends the month-step action for one widget id, with a delta in months.
     */
    private fun step(id: Int, delta: Int) = MonthlyHeatmapWidgetProvider().onReceive(ctx,
        Intent(ctx, MonthlyHeatmapWidgetProvider::class.java).setAction("com.example.StudyTrack.WIDGET_MONTH_STEP")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("monthDelta", delta))

    // Arrows step this widget's month within [first session month, now].
    @Test fun heatmapArrowsStepWithinBounds() {
        val now = WidgetDb.currentMonthKey(ctx)
        val prev = WidgetDb.shiftMonth(ctx, now, -1)
        // A session in the previous month and one today make those two months the browsable range.
        db(session("$prev-10", 3600), session(today(), 1800))
        WidgetContract.put(ctx, "isPremium" to true)
        var v = place(4, MonthlyHeatmapWidgetProvider())
        // Alpha 255 marks an enabled arrow and 60 a disabled one. Stepping back is possible, but
        // stepping forward from the current month is not.
        assertEquals(255, v.find<ImageView>(R.id.prevArrow).imageAlpha)
        assertEquals(60, v.find<ImageView>(R.id.nextArrow).imageAlpha)

        step(4, -1)
        // The chosen month is stored per widget id under monthKeyFor(id).
        assertEquals(prev, WidgetContract.str(ctx, WidgetContract.monthKeyFor(4), ""))
        v = view(4)
        assertEquals(WidgetDb.monthLabel(ctx, prev), text(v, R.id.chartTitle))
        // The previous month had one study day, shown through the daysStudied plural.
        assertEquals(ctx.resources.getQuantityString(R.plurals.daysStudied, 1, 1), text(v, R.id.chartTotal))
        assertEquals(60, v.find<ImageView>(R.id.prevArrow).imageAlpha)
        step(4, -1) // before the first session month: ignored
        assertEquals(prev, WidgetContract.str(ctx, WidgetContract.monthKeyFor(4), ""))
        step(4, 1) // back to now: the key is dropped so the widget follows the current month
        assertEquals("none", WidgetContract.str(ctx, WidgetContract.monthKeyFor(4), "none"))
    }

    // The month's total time under the month label; next is disabled on the current month.
    @Test fun totalsShowMonthTotal() {
        // Two subjects on the same day; the total sums them, 3600 + 1800 = 5400 s.
        db(session(today(), 3600), session(today(), 1800, subject = "Physics"))
        WidgetContract.put(ctx, "isPremium" to true)
        val v = place(5, MonthlyTotalsWidgetProvider())
        assertEquals(WidgetCharts.monthTotalLabel(ctx, 5400), text(v, R.id.chartTotal))
        assertEquals(WidgetDb.monthLabel(ctx, WidgetDb.currentMonthKey(ctx)), text(v, R.id.chartTitle))
        assertEquals(60, v.find<ImageView>(R.id.nextArrow).imageAlpha)
    }

    // Insights tiles from the stored JSON of this week.
    @Test fun insightsTilesFromStoredJson() {
        val c = WidgetDb.todayStudyCal(ctx)
        // Steps back to this week's first day. With Sunday as 0 and weekStartsOn returning 1, a
        // Wednesday (3) moves back (3 - 1 + 7) % 7 = 2 days.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) - 1 - WidgetContract.weekStartsOn(ctx) + 7) % 7))
        WidgetContract.put(ctx, "isPremium" to true,
            "insights" to """{"weekStart":"${WidgetDb.keyOf(c)}","weekDeltaPct":-12.4,"topSubject":"Math","typicalSec":1500}""")
        val v = place(6, InsightsWidgetProvider())
        assertEquals(WidgetDb.weekRangeLabel(ctx), text(v, R.id.insightsSubtitle))
        // −12.4 is shown rounded with a true minus sign, and the second tile, which has no value
        // in the JSON, shows an em dash.
        assertEquals("\u221212%", text(v, R.id.insightValue1))
        assertEquals("\u2014", text(v, R.id.insightValue2))
        assertEquals("Math", text(v, R.id.insightValue3))
        assertEquals(WidgetCharts.monthTotalLabel(ctx, 1500), text(v, R.id.insightValue4))
    }
}
