package com.canhub.cropper;

/**
 * The move a touch starts on the crop window: which handle it grabbed and where the touch began.
 */
public final class CropWindowMoveHandler {
   private final Type a;
   private final CropWindowHandler b;
   private final float c;
   private final float d;

   public CropWindowMoveHandler(Type type, CropWindowHandler cropWindowHandler, float touchX, float touchY) {
      this.a = type;
      this.b = cropWindowHandler;
      this.c = touchX;
      this.d = touchY;
   }

   public final Type getType() {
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
   public enum Type {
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
