package com.canhub.cropper;

/**
 * The move a touch starts on the crop window: which handle it grabbed and where the touch began.
 */
public final class i_2 {
   private final b_2 a;
   private final h_2 b;
   private final float c;
   private final float d;

   public i_2(b_2 type, h_2 cropWindowHandler, float touchX, float touchY) {
      this.a = type;
      this.b = cropWindowHandler;
      this.c = touchX;
      this.d = touchY;
   }

   public final b_2 getType() {
      return this.a;
   }

   public final float getTouchX() {
      return this.c;
   }

   public final float getTouchY() {
      return this.d;
   }

   /**
    * The part of the crop window a touch grabs.
    */
   public enum b_2 {
      TOP_LEFT,
      TOP_RIGHT,
      BOTTOM_LEFT,
      BOTTOM_RIGHT,
      LEFT,
      TOP,
      RIGHT,
      BOTTOM,
      CENTER
   }
}
