/*
 * Keeps the crop window's rectangle and its size limits, and turns a touch point into the handle
 * that touch should drag. setRect copies the window into edges, which every hit test and
 * showGuidelines read. setInitialAttributeValues, the two result-size setters and
 * setCropWindowLimits fill the limit fields that the min and max getters combine. getMoveHandler
 * picks a hit test by crop shape. Each test checks handle zones in a fixed priority and falls back
 * to a six-by-six grid, and a found type is wrapped in a CropWindowMoveHandler together with this
 * handler and the touch point.
 */
package com.canhub.cropper;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.graphics.RectF;

public final class CropWindowHandler {
   /**
    * Current crop window; only setRect writes it, and every hit test measures the touch against
    * it.
    */
   private final RectF edges;
   /**
    * Scratch rectangle that getRect refills, so callers get a copy rather than edges itself.
    */
   private final RectF edgesCopy;
   /**
    * The scale factors start at 1, so the limit getters divide by 1 until setCropWindowLimits sets other
    * values.
    */
   private float scaleFactorWidth = 1.0F;
   private float scaleFactorHeight = 1.0F;
   /**
    * Zero until setCropWindowLimits runs. Because getMaxCropWidth and getMaxCropHeight take the
    * smaller of this and the result limit, they return at most zero before that call.
    */
   private float maxCropWindowWidth;
   private float maxCropWindowHeight;
   /**
    * Window minimums copied from CropImageOptions; getMinCropWidth and getMinCropHeight never
    * return less than these.
    */
   private float minCropWindowWidth;
   private float minCropWindowHeight;
   /**
    * Result limits in result units; the getters divide them by the matching scale factor before
    * comparing them with the window limits.
    */
   private float minCropResultHeight;
   private float minCropResultWidth;
   private float maxCropResultWidth;
   private float maxCropResultHeight;

   // Larger of the horizontal and vertical distances between two points.
   private final float distance(float x, float y, float otherX, float otherY) {
      // Taking the maximum rather than the straight-line length makes each corner zone a square of
      // side twice the radius around the handle.
      return Math.max(Math.abs(x - otherX), Math.abs(y - otherY));
   }

   /**
    * Returns null when the touch picks no handle. A shape not listed here throws
    * NoWhenBranchMatchedException.
    */
   public final CropWindowMoveHandler getMoveHandler(
      float x, float y, float targetRadius, CropImageView.CropShape cropShape, boolean centerMoveEnabled) {
      // Kotlin's parameter check throws on a null shape before the switch is reached.
      Intrinsics.checkNotNullParameter(cropShape, "cropShape");
      CropWindowMoveHandler.Type handle;
      switch (cropShape) {
         case RECTANGLE: {
            handle = this.getRectanglePressedMoveType(x, y, targetRadius, centerMoveEnabled);
            break;
         }
         case OVAL: {
            handle = this.getOvalPressedMoveType(x, y, centerMoveEnabled);
            break;
         }
         case RECTANGLE_VERTICAL_ONLY: {
            handle = this.getRectangleVerticalOnlyPressedMoveType(x, y, targetRadius, centerMoveEnabled);
            break;
         }
         case RECTANGLE_HORIZONTAL_ONLY: {
            handle = this.getRectangleHorizontalOnlyPressedMoveType(x, y, targetRadius, centerMoveEnabled);
            break;
         }
         default: {
            throw new NoWhenBranchMatchedException();
         }
      }

      // The new handler is given this instance and the touch coordinates.
      return handle != null ? new CropWindowMoveHandler(handle, this, x, y) : null;
   }

   /**
    * True only for a window under 100 on some side, which makes the rectangle test try CENTER
    * before the edge bands.
    */
   private final boolean focusCenter() {
      return !this.showGuidelines();
   }

   /**
    * Tests corners first, in the order top-left, top-right, bottom-left, bottom-right, so where
    * zones overlap the earlier one wins. Then it tests the edges, with CENTER tried before or
    * after them as focusCenter decides. With center moves enabled and radius 24, a touch at (25,
    * 2) on a 50 by 50 window at the origin misses every corner by at least one unit, falls inside
    * the center zone and gets CENTER. On a 200 by 200 window, a touch at (100, 2) gets TOP.
    */
   private final CropWindowMoveHandler.Type getRectanglePressedMoveType(
      float x, float y, float targetRadius, boolean centerMoveEnabled) {
      CropWindowMoveHandler.Type handle;
      if (this.isInCornerTargetZone(x, y, this.edges.left, this.edges.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP_LEFT;
      } else if (this.isInCornerTargetZone(x, y, this.edges.right, this.edges.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP_RIGHT;
      } else if (this.isInCornerTargetZone(x, y, this.edges.left, this.edges.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM_LEFT;
      } else if (this.isInCornerTargetZone(x, y, this.edges.right, this.edges.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM_RIGHT;
      } else if (centerMoveEnabled
         && this.isInCenterTargetZone(x, y, this.edges.left, this.edges.top, this.edges.right, this.edges.bottom)
         && this.focusCenter()) {
         handle = CropWindowMoveHandler.Type.CENTER;
      } else if (this.isInHorizontalTargetZone(x, y, this.edges.left, this.edges.right, this.edges.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP;
      } else if (this.isInHorizontalTargetZone(x, y, this.edges.left, this.edges.right, this.edges.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM;
      } else if (this.isInVerticalTargetZone(x, y, this.edges.left, this.edges.top, this.edges.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.LEFT;
      } else if (this.isInVerticalTargetZone(x, y, this.edges.right, this.edges.top, this.edges.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.RIGHT;
      } else if (centerMoveEnabled
         && this.isInCenterTargetZone(x, y, this.edges.left, this.edges.top, this.edges.right, this.edges.bottom)
         && !this.focusCenter()) {
         handle = CropWindowMoveHandler.Type.CENTER;
      } else {
         // Reached for touches outside every zone, including touches outside the window, because
         // the grid has no bounds check. With center moves enabled, the interior is already taken
         // by one of the two center tests, so null can only come from the grid's middle cells when
         // center moves are off.
         handle = this.getOvalPressedMoveType(x, y, centerMoveEnabled);
      }

      return handle;
   }

   // Splits the rect into sixths; the outer sixths pick edges and corners, the middle picks the center.
   private final CropWindowMoveHandler.Type getOvalPressedMoveType(float x, float y, boolean centerMoveEnabled) {
      // For a window 120 wide starting at x 0, each column is 20 wide. x below 20 is the left
      // column, x from 20 up to 100 the middle, and x at or past 100 the right; rows split the
      // height the same way.
      float divisions = 6;
      float columnWidth = this.edges.width() / divisions;
      float left = this.edges.left;
      float rightColumnStart = left + columnWidth * 5;
      float rowHeight = this.edges.height() / divisions;
      float top = this.edges.top;
      float topRowEnd = top + rowHeight;
      float bottomRowStart = top + 5 * rowHeight;
      CropWindowMoveHandler.Type handle;
      // Only upper bounds are compared, so a point left of or above the window still lands in the
      // first column or row, and one right of or below it lands in the last.
      if (x < left + columnWidth) {
         if (y < topRowEnd) {
            handle = CropWindowMoveHandler.Type.TOP_LEFT;
         } else if (y < bottomRowStart) {
            handle = CropWindowMoveHandler.Type.LEFT;
         } else {
            handle = CropWindowMoveHandler.Type.BOTTOM_LEFT;
         }
      } else if (x < rightColumnStart) {
         if (y < topRowEnd) {
            handle = CropWindowMoveHandler.Type.TOP;
         } else if (y < bottomRowStart) {
            if (centerMoveEnabled) {
               handle = CropWindowMoveHandler.Type.CENTER;
            } else {
               // A null here makes getMoveHandler return null, so the touch grabs nothing.
               handle = null;
            }
         } else {
            handle = CropWindowMoveHandler.Type.BOTTOM;
         }
      } else if (y < topRowEnd) {
         handle = CropWindowMoveHandler.Type.TOP_RIGHT;
      } else if (y < bottomRowStart) {
         handle = CropWindowMoveHandler.Type.RIGHT;
      } else {
         handle = CropWindowMoveHandler.Type.BOTTOM_RIGHT;
      }

      return handle;
   }

   /**
    * Handles sit only at the midpoints of the top and bottom edges, each a square zone from
    * isInCornerTargetZone. Anything else goes to CENTER or to the grid, which can still return
    * corner or side types.
    */
   private final CropWindowMoveHandler.Type getRectangleVerticalOnlyPressedMoveType(
      float x, float y, float targetRadius, boolean centerMoveEnabled) {
      CropWindowMoveHandler.Type handle;
      if (this.isInCornerTargetZone(x, y, this.edges.centerX(), this.edges.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP;
      } else if (this.isInCornerTargetZone(x, y, this.edges.centerX(), this.edges.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM;
      } else if (centerMoveEnabled
         && this.isInCenterTargetZone(x, y, this.edges.left, this.edges.top, this.edges.right, this.edges.bottom)) {
         handle = CropWindowMoveHandler.Type.CENTER;
      } else {
         handle = this.getOvalPressedMoveType(x, y, centerMoveEnabled);
      }

      return handle;
   }

   /**
    * Mirror of the vertical-only test: the handle squares sit at the midpoints of the left and
    * right edges.
    */
   private final CropWindowMoveHandler.Type getRectangleHorizontalOnlyPressedMoveType(
      float x, float y, float targetRadius, boolean centerMoveEnabled) {
      CropWindowMoveHandler.Type handle;
      if (this.isInCornerTargetZone(x, y, this.edges.left, this.edges.centerY(), targetRadius)) {
         handle = CropWindowMoveHandler.Type.LEFT;
      } else if (this.isInCornerTargetZone(x, y, this.edges.right, this.edges.centerY(), targetRadius)) {
         handle = CropWindowMoveHandler.Type.RIGHT;
      } else if (centerMoveEnabled
         && this.isInCenterTargetZone(x, y, this.edges.left, this.edges.top, this.edges.right, this.edges.bottom)) {
         handle = CropWindowMoveHandler.Type.CENTER;
      } else {
         handle = this.getOvalPressedMoveType(x, y, centerMoveEnabled);
      }

      return handle;
   }

   /**
    * Inclusive: a touch exactly targetRadius away in x or y still counts.
    */
   private final boolean isInCornerTargetZone(float x, float y, float handleX, float handleY, float targetRadius) {
      return this.distance(x, y, handleX, handleY) <= targetRadius;
   }

   /**
    * Strict comparisons leave points lying on the window border out of the center zone.
    */
   private final boolean isInCenterTargetZone(float x, float y, float left, float top, float right, float bottom) {
      return x > left && x < right && y > top && y < bottom;
   }

   /**
    * Band of height twice the radius around edgeY, limited to x strictly between left and right.
    * The rectangle test checks corners first, so where the band's ends overlap a corner zone, the
    * corner wins.
    */
   private final boolean isInHorizontalTargetZone(
      float x, float y, float left, float right, float edgeY, float targetRadius) {
      return x > left && x < right && Math.abs(y - edgeY) <= targetRadius;
   }

   /**
    * Vertical counterpart: a band of width twice the radius around edgeX, for y strictly between
    * top and bottom.
    */
   private final boolean isInVerticalTargetZone(
      float x, float y, float edgeX, float top, float bottom, float targetRadius) {
      return Math.abs(x - edgeX) <= targetRadius && y > top && y < bottom;
   }

   /**
    * Combines maxCropWindowHeight with maxCropResultHeight scaled by scaleFactorHeight. A zero
    * scaleFactorHeight makes the quotient infinite or NaN.
    */
   public final float getMaxCropHeight() {
      return RangesKt.coerceAtMost(this.maxCropWindowHeight, this.maxCropResultHeight / this.scaleFactorHeight);
   }

   /**
    * Larger of the window minimum and the result minimum in window units. With minCropResultWidth
    * 300, scaleFactorWidth 2 and minCropWindowWidth 40, it returns 150.
    */
   public final float getMinCropWidth() {
      return RangesKt.coerceAtLeast(this.minCropWindowWidth, this.minCropResultWidth / this.scaleFactorWidth);
   }

   public final float getMinCropHeight() {
      return RangesKt.coerceAtLeast(this.minCropWindowHeight, this.minCropResultHeight / this.scaleFactorHeight);
   }

   /**
    * The same reused RectF is returned each time and is overwritten by the next call. Writes to it
    * never reach edges.
    */
   public final RectF getRect() {
      this.edgesCopy.set(this.edges);
      return this.edgesCopy;
   }

   public final float getScaleFactorHeight() {
      return this.scaleFactorHeight;
   }

   public final float getMaxCropWidth() {
      // Smaller of the window maximum and the scaled result maximum. With maxCropResultWidth 4000,
      // scaleFactorWidth 4 and maxCropWindowWidth 800, it returns 800.
      return RangesKt.coerceAtMost(this.maxCropWindowWidth, this.maxCropResultWidth / this.scaleFactorWidth);
   }

   public final float getScaleFactorWidth() {
      return this.scaleFactorWidth;
   }

   /**
    * Overwrites the maxima copied by setInitialAttributeValues; the ints widen to float, and the
    * max getters use the new values on their next call.
    */
   public final void setMaxCropResultSize(int width, int height) {
      this.maxCropResultWidth = width;
      this.maxCropResultHeight = height;
   }

   /**
    * Copies only the result limits and the minimum window sizes. The maximum window sizes and
    * scale factors stay as they are until setCropWindowLimits runs.
    */
   public final void setInitialAttributeValues(CropImageOptions options) {
      Intrinsics.checkNotNullParameter(options, "options");
      this.minCropWindowWidth = options.minCropWindowWidth;
      this.minCropWindowHeight = options.minCropWindowHeight;
      this.minCropResultWidth = options.minCropResultWidth;
      this.minCropResultHeight = options.minCropResultHeight;
      this.maxCropResultWidth = options.maxCropResultWidth;
      this.maxCropResultHeight = options.maxCropResultHeight;
   }

   /**
    * The scale factors set here become divisors in getMaxCropHeight, getMaxCropWidth, getMinCropHeight
    * and getMinCropWidth.
    */
   public final void setCropWindowLimits(float maxWidth, float maxHeight, float scaleX, float scaleY) {
      this.maxCropWindowWidth = maxWidth;
      this.maxCropWindowHeight = maxHeight;
      this.scaleFactorWidth = scaleX;
      this.scaleFactorHeight = scaleY;
   }

   /**
    * Overwrites the result minima; a later setInitialAttributeValues call would replace them again
    * with the option values.
    */
   public final void setMinCropResultSize(int width, int height) {
      this.minCropResultWidth = width;
      this.minCropResultHeight = height;
   }

   /**
    * Copies the values, so later changes to rect do not affect edges.
    */
   public final void setRect(RectF rect) {
      Intrinsics.checkNotNullParameter(rect, "rect");
      this.edges.set(rect);
   }

   /**
    * Both sides must be at least 100. Below that, getRectanglePressedMoveType lets the
    * center win over the edges.
    */
   public final boolean showGuidelines() {
      return !(this.edges.width() < 100.0F) && !(this.edges.height() < 100.0F);
   }

   public CropWindowHandler() {
      // Both rectangles start empty at all zeros, so before setRect every hit test measures
      // against a zero-size window at the origin and showGuidelines returns false.
      this.edges = new RectF();
      this.edgesCopy = new RectF();
   }
}
