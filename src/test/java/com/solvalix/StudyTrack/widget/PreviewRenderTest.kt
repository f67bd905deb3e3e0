/*
 * Checks WidgetPreview.render through reflection. The test reads the bitmap and the sample flag
 * from public fields of whatever object render returns. It asserts the bitmap's size in dp and
 * when sample data replaces real sessions. It also checks that premium kinds stay sample until
 * isPremium is set, and that an unknown kind gives null.
 */
package com.solvalix.StudyTrack.widget

import android.content.Context
import android.graphics.Bitmap
import com.solvalix.StudyTrack.widget.ChartTestSupport.ctx
import com.solvalix.StudyTrack.widget.ChartTestSupport.db
import com.solvalix.StudyTrack.widget.ChartTestSupport.session
import com.solvalix.StudyTrack.widget.ChartTestSupport.today
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewRenderTest {
    /** Called as the module calls it: by reflection, reading the public fields. */
    private fun render(kind: String): Pair<Bitmap, Boolean>? {
        // invoke with a null receiver needs render to be static, taking a Context and a String. A
        // null result short-circuits to null.
        val r = WidgetPreview::class.java.getMethod("render", Context::class.java, String::class.java)
            .invoke(null, ctx, kind) ?: return null
        return r.javaClass.getField("bitmap").get(r) as Bitmap to r.javaClass.getField("sample").getBoolean(r)
    }

    // A bitmap of the widget's size; sample data without sessions, and for locked kinds.
    @Test fun previewBitmapAndSampleFlag() {
        val d = ctx.resources.displayMetrics.density
        val (bmp, sample) = render("weekly")!!
        assertEquals(true, sample)
        // The size is 250 by 180 dp, turned into pixels with the display density.
        assertEquals((250 * d).toInt() to (180 * d).toInt(), bmp.width to bmp.height)

        // With one hour logged today, the goal kind draws real data, while monthly stays sample
        // until isPremium is true.
        db(session(today(), 3600))
        assertEquals(false, render("goal")!!.second)
        assertEquals(true, render("monthly")!!.second)
        WidgetContract.put(ctx, "isPremium" to true)
        assertEquals(false, render("monthly")!!.second)
        assertNull(render("nope"))
    }
}
