/*
 * Asserts how CropWindowHandler picks handles and derives size limits, on square windows at the
 * origin with a 20-pixel touch radius. On large rectangles, corners win over edges and edges win
 * over the centre. On a small rectangle the centre wins. Ovals split the square into sixths, and
 * one-axis shapes offer only edge midpoints. The limit tests derive min and max sizes from the
 * options, the bounds and the scale.
 */
package com.canhub.cropper

import android.graphics.RectF
import com.canhub.cropper.CropImageView.CropShape
import com.canhub.cropper.CropWindowMoveHandler.Type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CropTest {
  /**
   * An r-by-r rectangle from the origin, 300 by default.
   */
  private fun window(r: Float = 300f) = CropWindowHandler().apply { setRect(RectF(0f, 0f, r, r)) }

  private fun pick(w: CropWindowHandler, x: Float, y: Float, shape: CropShape, centre: Boolean = true) =
    w.getMoveHandler(x, y, 20f, shape, centre)?.type

  @Test
  fun rectangleCornerBeatsEdgeThenEdgeBeatsCentreOnLargeRect() {
    val w = window()
    assertEquals(Type.TOP_LEFT, pick(w, 15f, 5f, CropShape.RECTANGLE))
    assertEquals(Type.TOP, pick(w, 150f, 15f, CropShape.RECTANGLE))
    assertEquals(Type.CENTER, pick(w, 150f, 150f, CropShape.RECTANGLE))
    // (400,400) lies 100 pixels past the corner on each axis, far beyond the radius, yet
    // BOTTOM_RIGHT is still expected.
    assertEquals(Type.BOTTOM_RIGHT, pick(w, 400f, 400f, CropShape.RECTANGLE))
  }

  @Test
  fun smallRectCentreBeatsEdges() {
    // (30,15) is 15 pixels below the top edge, inside the 20-pixel radius, but on a 60-pixel
    // square CENTER is expected.
    assertEquals(Type.CENTER, pick(window(60f), 30f, 15f, CropShape.RECTANGLE))
  }

  @Test
  fun ovalPicksBySixths() {
    val w = window(120f)
    // Sixths of 120 are 20 wide. (19,19) falls in the first sixth on both axes, giving TOP_LEFT;
    // (100,60) is in the last column and the middle row, giving RIGHT.
    assertEquals(Type.TOP_LEFT, pick(w, 19f, 19f, CropShape.OVAL))
    assertEquals(Type.RIGHT, pick(w, 100f, 60f, CropShape.OVAL))
    assertEquals(Type.CENTER, pick(w, 60f, 60f, CropShape.OVAL))
  }

  @Test
  fun oneAxisShapesHaveOnlyMidpointHandles() {
    val w = window()
    assertEquals(Type.TOP, pick(w, 150f, 0f, CropShape.RECTANGLE_VERTICAL_ONLY))
    // Near the corner, but a vertical-only shape has no corner handle, so CENTER is expected.
    assertEquals(Type.CENTER, pick(w, 10f, 10f, CropShape.RECTANGLE_VERTICAL_ONLY))
    assertEquals(Type.LEFT, pick(w, 0f, 150f, CropShape.RECTANGLE_HORIZONTAL_ONLY))
  }

  @Test
  fun centreMoveOffGrabsNothingInTheMiddle() {
    val move = window().getMoveHandler(150f, 150f, 20f, CropShape.RECTANGLE, true)!!
    // The handler keeps the touch point it was created from.
    assertEquals(150f, move.touchX)
    assertNull(pick(window(), 150f, 150f, CropShape.RECTANGLE, false))
  }

  @Test
  fun limitsComeFromOptionsBoundsAndScale() {
    val w = CropWindowHandler()
    w.setInitialAttributeValues(CropImageOptions().apply {
      minCropWindowWidth = 50f; minCropWindowHeight = 40f
      minCropResultWidth = 200; minCropResultHeight = 100; maxCropResultWidth = 2000; maxCropResultHeight = 1000
    })
    w.setCropWindowLimits(300f, 250f, 2f, 4f)
    // The numbers fit result sizes divided by scale. Min width is max(50, 200/2) = 100, and min
    // height is max(40, 100/4) = 40. Max is min(300, 2000/2) = 300 by min(250, 1000/4) = 250.
    assertEquals(listOf(100f, 40f, 300f, 250f), listOf(w.minCropWidth, w.minCropHeight, w.maxCropWidth, w.maxCropHeight))
    w.setMaxCropResultSize(400, 600)
    // 400/2 = 200 and 600/4 = 150, both below the bounds.
    assertEquals(listOf(200f, 150f), listOf(w.maxCropWidth, w.maxCropHeight))
  }

  @Test
  fun zeroScaleLimitsIgnoreNaN() {
    val w = CropWindowHandler()
    w.setInitialAttributeValues(CropImageOptions().apply { minCropWindowWidth = 50f; minCropWindowHeight = 40f })
    w.setCropWindowLimits(300f, 250f, 0f, 0f)
    // With a scale of 0, the expected limits are the options' window minimums and the bounds, not
    // NaN.
    assertEquals(listOf(50f, 40f, 300f, 250f), listOf(w.minCropWidth, w.minCropHeight, w.maxCropWidth, w.maxCropHeight))
  }
}
