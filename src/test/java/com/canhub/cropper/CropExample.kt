/*
 * Prints results instead of asserting them. For each crop shape it reports which handle
 * getMoveHandler returns for five touches on a 300x200 window at (100,100), using a 24-pixel
 * radius, and for the centre touch with centre-move off. It does the same for a 60x60 window. It
 * then sets options, bounds and scale, and prints the min and max crop sizes after each change.
 */
package com.canhub.cropper

import android.graphics.RectF
import org.junit.Test

/** Asks the crop window which handle touches grab, per shape, then reads its crop limits. */
class CropExample {
  @Test
  fun main() {
    val window = CropWindowHandler()
    window.setRect(RectF(100f, 100f, 400f, 300f))
    // linkedMapOf keeps insertion order for the printout. The corner touch is 2 pixels inside the
    // top-right corner, the top-edge touch is 5 above the top, and the outside touch is far beyond
    // the radius.
    val touches = linkedMapOf("corner" to (398f to 102f), "top edge" to (250f to 95f), "left edge" to (104f to 200f),
        "centre" to (250f to 200f), "outside" to (20f to 500f))
    for (shape in CropImageView.CropShape.values()) {
      val picks = touches.map { (name, p) -> "$name=${window.getMoveHandler(p.first, p.second, 24f, shape, true)?.type}" }
      val centreOff = window.getMoveHandler(250f, 200f, 24f, shape, false)?.type
      println("$shape: ${picks.joinToString()}, centre with centre-move off=$centreOff")
    }
    val small = CropWindowHandler().apply { setRect(RectF(0f, 0f, 60f, 60f)) }
    println("60x60 rect, touch near top edge inside: ${small.getMoveHandler(30f, 10f, 24f, CropImageView.CropShape.RECTANGLE, true)?.type}")

    window.setInitialAttributeValues(CropImageOptions().apply {
      minCropWindowWidth = 50f; minCropWindowHeight = 40f
      minCropResultWidth = 200; minCropResultHeight = 100; maxCropResultWidth = 2000; maxCropResultHeight = 1500
    })
    window.setCropWindowLimits(300f, 250f, 2f, 4f)
    println("limits: min ${window.minCropWidth}x${window.minCropHeight}, max ${window.maxCropWidth}x${window.maxCropHeight}")
    window.setMaxCropResultSize(400, 600)
    window.setMinCropResultSize(0, 0)
    println("max result 400x600, min result 0x0: min ${window.minCropWidth}x${window.minCropHeight}, max ${window.maxCropWidth}x${window.maxCropHeight}")
    // A zero scale would divide the result sizes by zero; CropTest expects the option minimums and
    // the bounds instead.
    window.setCropWindowLimits(300f, 250f, 0f, 0f)
    println("scale 0: min ${window.minCropWidth}x${window.minCropHeight}, max ${window.maxCropWidth}x${window.maxCropHeight}")
  }
}
