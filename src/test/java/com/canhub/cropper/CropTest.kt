package com.canhub.cropper

import android.graphics.RectF
import com.canhub.cropper.CropImageView.d_2
import com.canhub.cropper.i_2.b_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CropTest {
  private fun window(r: Float = 300f) = h_2().apply { w(RectF(0f, 0f, r, r)) }

  private fun pick(w: h_2, x: Float, y: Float, shape: d_2, centre: Boolean = true) = w.g(x, y, 20f, shape, centre)?.type

  @Test
  fun rectangleCornerBeatsEdgeThenEdgeBeatsCentreOnLargeRect() {
    val w = window()
    assertEquals(b_2.TOP_LEFT, pick(w, 15f, 5f, d_2.RECTANGLE))
    assertEquals(b_2.TOP, pick(w, 150f, 15f, d_2.RECTANGLE))
    assertEquals(b_2.CENTER, pick(w, 150f, 150f, d_2.RECTANGLE))
    assertEquals(b_2.BOTTOM_RIGHT, pick(w, 400f, 400f, d_2.RECTANGLE))
  }

  @Test
  fun smallRectCentreBeatsEdges() {
    assertEquals(b_2.CENTER, pick(window(60f), 30f, 15f, d_2.RECTANGLE))
  }

  @Test
  fun ovalPicksBySixths() {
    val w = window(120f)
    assertEquals(b_2.TOP_LEFT, pick(w, 19f, 19f, d_2.OVAL))
    assertEquals(b_2.RIGHT, pick(w, 100f, 60f, d_2.OVAL))
    assertEquals(b_2.CENTER, pick(w, 60f, 60f, d_2.OVAL))
  }

  @Test
  fun oneAxisShapesHaveOnlyMidpointHandles() {
    val w = window()
    assertEquals(b_2.TOP, pick(w, 150f, 0f, d_2.RECTANGLE_VERTICAL_ONLY))
    assertEquals(b_2.CENTER, pick(w, 10f, 10f, d_2.RECTANGLE_VERTICAL_ONLY))
    assertEquals(b_2.LEFT, pick(w, 0f, 150f, d_2.RECTANGLE_HORIZONTAL_ONLY))
  }

  @Test
  fun centreMoveOffGrabsNothingInTheMiddle() {
    val move = window().g(150f, 150f, 20f, d_2.RECTANGLE, true)!!
    assertEquals(150f, move.touchX)
    assertNull(pick(window(), 150f, 150f, d_2.RECTANGLE, false))
  }

  @Test
  fun limitsComeFromOptionsBoundsAndScale() {
    val w = h_2()
    w.t(g_2().apply { c0 = 50f; d0 = 40f; e0 = 200; f0 = 100; g0 = 2000; h0 = 1000 })
    w.s(300f, 250f, 2f, 4f)
    assertEquals(listOf(100f, 40f, 300f, 250f), listOf(w.f(), w.e(), w.d(), w.c()))
    w.u(400, 600)
    assertEquals(listOf(200f, 150f), listOf(w.d(), w.c()))
  }

  @Test
  fun zeroScaleLimitsIgnoreNaN() {
    val w = h_2()
    w.t(g_2().apply { c0 = 50f; d0 = 40f })
    w.s(300f, 250f, 0f, 0f)
    assertEquals(listOf(50f, 40f, 300f, 250f), listOf(w.f(), w.e(), w.d(), w.c()))
  }
}
