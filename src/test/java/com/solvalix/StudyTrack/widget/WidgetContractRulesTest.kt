/*
 * Checks WidgetContract helpers directly. Every value is written as a string into the
 * studytrack_widget preferences and read back by typed getters with fallbacks. gateLocked draws a
 * locked card for a bound id until isPremium is true. pushIfChanged skips views whose render key
 * matches the last one unless forced. queueEvent and recordAdds both append to the pendingEvents
 * JSON array.
 */
package com.solvalix.StudyTrack.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.solvalix.StudyTrack.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WidgetContract rules the widgets rely on: string-typed values, the premium gate, render keys, the event queue. */
@RunWith(RobolectricTestRunner::class)
class WidgetContractRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val awm = AppWidgetManager.getInstance(ctx)

    @Test
    fun valuesAreStrings_boolOnlyTrue_longFallsBack() {
        WidgetContract.put(ctx, "a" to 5L, "b" to "yes", "c" to true)
        // The raw preference holds the text "5", so the stored file holds strings only.
        assertEquals("5", ctx.getSharedPreferences("studytrack_widget", 0).getString("a", null))
        assertEquals(5L, WidgetContract.long_(ctx, "a", 0L))
        // A value that does not parse as a number gives the fallback.
        assertEquals(9L, WidgetContract.long(ctx, "b", 9L))
        // The text "yes" reads as false even with fallback true. Only a missing key gets the
        // fallback.
        assertFalse(WidgetContract.bool(ctx, "b", true))
        assertTrue(WidgetContract.bool(ctx, "c", false))
        assertTrue(WidgetContract.bool(ctx, "missing", true))
        WidgetContract.remove(ctx, "a")
        // After remove the key is gone, so str returns its fallback.
        assertEquals("", WidgetContract.str(ctx, "a", ""))
    }

    @Test
    fun gateLocked_drawsLockedCardUntilPremium() {
        shadowOf(awm).bindAppWidgetId(3, ComponentName(ctx, InsightsWidgetProvider::class.java))
        // With isPremium unset, gateLocked returns true and draws the locked layout, labelled with
        // the given string resource.
        assertTrue(WidgetContract.gateLocked(ctx, awm, 3, R.string.widget_subject_all, 99))
        val label = shadowOf(awm).getViewFor(3).findViewById<TextView>(R.id.locked_label)!!
        assertEquals(ctx.getString(R.string.widget_subject_all), label.text.toString())
        WidgetContract.put(ctx, "isPremium" to true)
        // Once isPremium is true it returns false.
        assertFalse(WidgetContract.gateLocked(ctx, awm, 3, R.string.widget_subject_all, 99))
    }

    @Test
    fun pushIfChanged_skipsSameKeyUnlessForced() {
        shadowOf(awm).bindAppWidgetId(4, ComponentName(ctx, QuoteWidgetProvider::class.java))
        fun views(t: String) = RemoteViews(ctx.packageName, R.layout.widget_locked).apply { setTextViewText(R.id.locked_label, t) }
        fun shown() = shadowOf(awm).getViewFor(4).findViewById<TextView>(R.id.locked_label)!!.text.toString()
        WidgetContract.pushIfChanged(ctx, awm, 4, "k1", views("one"), false)
        // Same key k1 without force, so the second push is skipped and "one" stays drawn.
        WidgetContract.pushIfChanged(ctx, awm, 4, "k1", views("two"), false)
        assertEquals("one", shown())
        // force redraws even though the key is unchanged.
        WidgetContract.pushIfChanged(ctx, awm, 4, "k1", views("three"), true)
        assertEquals("three", shown())
    }

    @Test
    fun queueEventAndRecordAdds_appendToPendingEvents() {
        WidgetContract.queueEvent(ctx, "first")
        shadowOf(awm).bindAppWidgetId(5, ComponentName(ctx, QuoteWidgetProvider::class.java))
        // The first recordAdds sees id 5 as a new placement and queues an event of type quote. The
        // second finds nothing new.
        WidgetContract.recordAdds(ctx, "quote", QuoteWidgetProvider::class.java)
        WidgetContract.recordAdds(ctx, "quote", QuoteWidgetProvider::class.java) // no new placement
        val events = JSONArray(WidgetContract.str(ctx, "pendingEvents", "[]"))
        // One event comes from queueEvent and one from the first recordAdds.
        assertEquals(2, events.length())
        assertEquals("first", events.getJSONObject(0).getString("name"))
        assertEquals("quote", events.getJSONObject(1).getString("type"))
    }
}
