/*
 * Places the compact timer widget under id 9 and checks that its face follows the stored timer
 * state. Running shows the chronometer and the subject; idle hides the chronometer and shows the
 * target as text. renderAll re-renders the placed widget from the store without a new onUpdate.
 */
package com.solvalix.StudyTrack.widget

import android.view.View
import android.widget.TextView
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.ChartTestSupport.ctx
import com.solvalix.StudyTrack.widget.ChartTestSupport.find
import com.solvalix.StudyTrack.widget.ChartTestSupport.place
import com.solvalix.StudyTrack.widget.ChartTestSupport.view
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompactTimerWidgetTest {
    // The compact face follows the timer state: a ticking clock while running, the preset when idle.
    @Test fun renderAllMirrorsTimerState() {
        WidgetContract.put(ctx, "view" to "running", "isRunning" to true, "subject" to "Math",
            "startEpochMs" to System.currentTimeMillis() - 60_000, "targetMs" to 0)
        var v = place(9, CompactTimerWidgetProvider())
        assertEquals(View.VISIBLE, v.find<View>(R.id.compactChrono).visibility)
        assertEquals(View.GONE, v.find<View>(R.id.compactText).visibility)
        assertEquals("Math", v.find<TextView>(R.id.compactSubject).text.toString())

        WidgetContract.put(ctx, "view" to "idle", "isRunning" to false, "targetMs" to 25 * 60_000L)
        CompactTimerWidgetProvider.renderAll(ctx)
        v = view(9)
        assertEquals(View.GONE, v.find<View>(R.id.compactChrono).visibility)
        // A 25-minute target of 1,500,000 ms is formatted as hours, minutes and seconds: 00:25:00.
        assertEquals("00:25:00", v.find<TextView>(R.id.compactText).text.toString())
    }
}
