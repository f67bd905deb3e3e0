/*
 * Checks the quote widget and QuotePicker. A placed widget fills 30 text slots, each from the
 * quotePool JSON stored through WidgetContract. When the pool is empty, each slot shows the
 * quoteFallback string instead. pickMood maps three arguments to one of the five mood names used
 * as pool keys.
 */
package com.solvalix.StudyTrack.widget

import android.widget.TextView
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.ChartTestSupport.ctx
import com.solvalix.StudyTrack.widget.ChartTestSupport.find
import com.solvalix.StudyTrack.widget.ChartTestSupport.place
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuoteWidgetTest {
    /**
     * Slot ids are looked up by reflection as R.id.quoteSlot1 to quoteSlot30, so the layout must
     * declare all thirty.
     */
    private fun slots(id: Int) = place(id, QuoteWidgetProvider()).let { v ->
        (1..30).map { n -> v.find<TextView>(R.id::class.java.getField("quoteSlot$n").getInt(null)).text.toString() }
    }

    // Every slot gets a quote from the stored pool; an empty pool gives the fallback quote.
    @Test fun quotesFromPoolElseFallback() {
        val pool = mapOf("start" to "S", "reassure" to "R", "push" to "P", "focus" to "F", "growth" to "G")
        // Builds JSON such as {"start":["S1","S2"],...}. Each mood has two quotes made of its
        // letter plus a digit, so a slot's first letter shows which list it came from.
        WidgetContract.put(ctx, "quotePool" to pool.entries.joinToString(",", "{", "}") { "\"${it.key}\":[\"${it.value}1\",\"${it.value}2\"]" })
        val quotes = slots(11)
        assertTrue(quotes.all { it.length == 2 && it.substring(0, 1) in pool.values })

        WidgetContract.put(ctx, "quotePool" to "{}")
        assertEquals(List(30) { ctx.getString(R.string.quoteFallback) }, slots(11))
    }

    @Test fun moodRules() {
        // With 60_000 ms as the first argument the mood is start, even at 23 and 0.9.
        assertEquals("start", QuotePicker.pickMood(60_000, 23, 0.9))
        assertEquals("reassure", QuotePicker.pickMood(10 * 60_000, 2, 0.1))
        assertEquals("push", QuotePicker.pickMood(50 * 60_000, 12, 0.4))
        // At 50 minutes and 12, the result flips from push to reassure between 0.4 and 0.6.
        assertEquals("reassure", QuotePicker.pickMood(50 * 60_000, 12, 0.6))
        // At 10 minutes and 12, the third argument alone picks focus, growth or push as it rises
        // from 0.2 to 0.9.
        assertEquals(listOf("focus", "growth", "push"), listOf(0.2, 0.5, 0.9).map { QuotePicker.pickMood(10 * 60_000, 12, it) })
    }
}
