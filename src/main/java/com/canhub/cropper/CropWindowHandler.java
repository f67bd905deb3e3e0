package com.canhub.cropper;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.graphics.RectF;

/**
 * Hit-tests a touch against the crop rect and reports size limits built from the stored bounds and
 * scale factors.
 */
public final class CropWindowHandler {
   private final RectF a;
   private final RectF b;
   /**
    * The scale factors start at 1, so the limit getters divide by 1 until s sets other values.
    */
   private float k = 1.0F;
   private float l = 1.0F;
   private float e;
   private float f;
   private float c;
   private float d;
   private float h;
   private float g;
   private float i;
   private float j;

   // Larger of the horizontal and vertical distances between two points.
   private final float a(float x, float y, float otherX, float otherY) {
      float dx = Math.abs(x - otherX);
      return Math.max(dx, Math.abs(y - otherY));
   }

   /**
    * Returns null when the touch picks no handle. A shape not listed here throws
    * NoWhenBranchMatchedException.
    */
   public final CropWindowMoveHandler g(float x, float y, float targetRadius, CropImageView.CropShape cropShape, boolean centerMoveEnabled) {
      Intrinsics.checkNotNullParameter(cropShape, "cropShape");
      CropWindowMoveHandler.Type handle;
      switch (cropShape) {
         case RECTANGLE: {
            handle = this.k(x, y, targetRadius, centerMoveEnabled);
            break;
         }
         case OVAL: {
            handle = this.h(x, y, centerMoveEnabled);
            break;
         }
         case RECTANGLE_VERTICAL_ONLY: {
            handle = this.l(x, y, targetRadius, centerMoveEnabled);
            break;
         }
         case RECTANGLE_HORIZONTAL_ONLY: {
            handle = this.j(x, y, targetRadius, centerMoveEnabled);
            break;
         }
         default: {
            throw new NoWhenBranchMatchedException();
         }
      }

      return handle != null ? new CropWindowMoveHandler(handle, this, x, y) : null;
   }

   /**
    * True when either side of the rect is under 100.
    */
   private final boolean b() {
      return !this.x();
   }

   /**
    * Corners are tested first, so they win where their zones overlap an edge band.
    */
   private final CropWindowMoveHandler.Type k(float x, float y, float targetRadius, boolean centerMoveEnabled) {
      CropWindowMoveHandler.Type handle;
      if (this.p(x, y, this.a.left, this.a.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP_LEFT;
      } else if (this.p(x, y, this.a.right, this.a.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP_RIGHT;
      } else if (this.p(x, y, this.a.left, this.a.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM_LEFT;
      } else if (this.p(x, y, this.a.right, this.a.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM_RIGHT;
      } else if (centerMoveEnabled
         && this.o(x, y, this.a.left, this.a.top, this.a.right, this.a.bottom)
         && this.b()) {
         // On a rect under 100 on a side, the center beats the edges so a small rect can still be
         // dragged.
         handle = CropWindowMoveHandler.Type.CENTER;
      } else if (this.q(x, y, this.a.left, this.a.right, this.a.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP;
      } else if (this.q(x, y, this.a.left, this.a.right, this.a.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM;
      } else if (this.r(x, y, this.a.left, this.a.top, this.a.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.LEFT;
      } else if (this.r(x, y, this.a.right, this.a.top, this.a.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.RIGHT;
      } else if (centerMoveEnabled
         && this.o(x, y, this.a.left, this.a.top, this.a.right, this.a.bottom)
         && !this.b()) {
         // On a large rect the edges are tested first, and the center only gets the touches they
         // leave.
         handle = CropWindowMoveHandler.Type.CENTER;
      } else {
         // The sixths grid also takes touches outside the rect, so this nearly always yields a
         // handle.
         handle = this.h(x, y, centerMoveEnabled);
      }

      return handle;
   }

   // Splits the rect into sixths; the outer sixths pick edges and corners, the middle picks the center.
   private final CropWindowMoveHandler.Type h(float x, float y, boolean centerMoveEnabled) {
      // Example: width 120 from left 0 gives columns of 20. An x under 20 is the left column and
      // 100 or more is the right column.
      float width = this.a.width();
      float divisions = (float) 6;
      float columnWidth = width / divisions;
      float left = this.a.left;
      float rightColumnStart = left + columnWidth * (float) 5;
      float rowHeight = this.a.height() / divisions;
      float top = this.a.top;
      float topRowEnd = top + rowHeight;
      float bottomRowStart = top + (float) 5 * rowHeight;
      CropWindowMoveHandler.Type handle;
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
               // A null here makes g return null, so the touch grabs nothing.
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
    * Only the top and bottom midpoints are handles here. The grid fallback can still return
    * corners or sides.
    */
   private final CropWindowMoveHandler.Type l(float x, float y, float targetRadius, boolean centerMoveEnabled) {
      CropWindowMoveHandler.Type handle;
      if (this.p(x, y, this.a.centerX(), this.a.top, targetRadius)) {
         handle = CropWindowMoveHandler.Type.TOP;
      } else if (this.p(x, y, this.a.centerX(), this.a.bottom, targetRadius)) {
         handle = CropWindowMoveHandler.Type.BOTTOM;
      } else if (centerMoveEnabled && this.o(x, y, this.a.left, this.a.top, this.a.right, this.a.bottom)) {
         handle = CropWindowMoveHandler.Type.CENTER;
      } else {
         handle = this.h(x, y, centerMoveEnabled);
      }

      return handle;
   }

   /**
    * Only the left and right midpoints are handles here. The grid fallback can still return
    * corners or top and bottom.
    */
   private final CropWindowMoveHandler.Type j(float x, float y, float targetRadius, boolean centerMoveEnabled) {
      CropWindowMoveHandler.Type handle;
      if (this.p(x, y, this.a.left, this.a.centerY(), targetRadius)) {
         handle = CropWindowMoveHandler.Type.LEFT;
      } else if (this.p(x, y, this.a.right, this.a.centerY(), targetRadius)) {
         handle = CropWindowMoveHandler.Type.RIGHT;
      } else if (centerMoveEnabled && this.o(x, y, this.a.left, this.a.top, this.a.right, this.a.bottom)) {
         handle = CropWindowMoveHandler.Type.CENTER;
      } else {
         handle = this.h(x, y, centerMoveEnabled);
      }

      return handle;
   }

   /**
    * Square hit zone: the touch must be within targetRadius on both axes, and the boundary counts
    * as inside.
    */
   private final boolean p(float x, float y, float handleX, float handleY, float targetRadius) {
      boolean inside;
      if (this.a(x, y, handleX, handleY) <= targetRadius) {
         inside = true;
      } else {
         inside = false;
      }

      return inside;
   }

   /**
    * The bounds are strict, so a touch exactly on the border is not inside.
    */
   private final boolean o(float x, float y, float left, float top, float right, float bottom) {
      boolean inside;
      if (x > left && x < right && y > top && y < bottom) {
         inside = true;
      } else {
         inside = false;
      }

      return inside;
   }

   /**
    * Band around a horizontal edge. The corner x positions themselves are excluded.
    */
   private final boolean q(float x, float y, float left, float right, float edgeY, float targetRadius) {
      boolean inside;
      if (x > left && x < right && Math.abs(y - edgeY) <= targetRadius) {
         inside = true;
      } else {
         inside = false;
      }

      return inside;
   }

   /**
    * Band around a vertical edge. The corner y positions themselves are excluded.
    */
   private final boolean r(float x, float y, float edgeX, float top, float bottom, float targetRadius) {
      boolean inside;
      if (Math.abs(x - edgeX) <= targetRadius && y > top && y < bottom) {
         inside = true;
      } else {
         inside = false;
      }

      return inside;
   }

   /**
    * Combines f with j scaled by l. A zero l makes the quotient infinite or NaN.
    */
   public final float c() {
      return RangesKt.coerceAtMost(this.f, this.j / this.l);
   }

   public final float f() {
      return RangesKt.coerceAtLeast(this.c, this.g / this.k);
   }

   public final float e() {
      return RangesKt.coerceAtLeast(this.d, this.h / this.l);
   }

   /**
    * The same reused RectF is returned each time and is overwritten by the next call. Writes to it
    * never reach a.
    */
   public final RectF i() {
      this.b.set(this.a);
      return this.b;
   }

   public final float m() {
      return this.l;
   }

   public final float d() {
      return RangesKt.coerceAtMost(this.e, this.i / this.k);
   }

   public final float n() {
      return this.k;
   }

   public final void u(int width, int height) {
      this.i = (float) width;
      this.j = (float) height;
   }

   public final void t(CropImageOptions options) {
      Intrinsics.checkNotNullParameter(options, "options");
      this.c = options.minCropWindowWidth;
      this.d = options.minCropWindowHeight;
      this.g = options.minCropResultWidth;
      this.h = options.minCropResultHeight;
      this.i = options.maxCropResultWidth;
      this.j = options.maxCropResultHeight;
   }

   /**
    * The scale factors set here become divisors in c, d, e and f.
    */
   public final void s(float maxWidth, float maxHeight, float scaleX, float scaleY) {
      this.e = maxWidth;
      this.f = maxHeight;
      this.k = scaleX;
      this.l = scaleY;
   }

   public final void v(int width, int height) {
      this.g = (float) width;
      this.h = (float) height;
   }

   /**
    * Copies the values, so later changes to rect do not affect a.
    */
   public final void w(RectF rect) {
      Intrinsics.checkNotNullParameter(rect, "rect");
      this.a.set(rect);
   }

   /**
    * Both sides must be at least 100. Below that, k lets the center win over the edges.
    */
   public final boolean x() {
      boolean largeEnough;
      if (!(this.a.width() < 100.0F) && !(this.a.height() < 100.0F)) {
         largeEnough = true;
      } else {
         largeEnough = false;
      }

      return largeEnough;
   }

   public CropWindowHandler() {
      this.a = new RectF();
      this.b = new RectF();
   }
}
