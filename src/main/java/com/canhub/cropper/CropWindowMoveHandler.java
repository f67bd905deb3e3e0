package com.canhub.cropper;

/**
 * The move a touch starts on the crop window: which handle it grabbed and where the touch began.
 */
public final class CropWindowMoveHandler {
   private final Type type;
   private final CropWindowHandler cropWindowHandler;
   private final float touchX;
   private final float touchY;

   public CropWindowMoveHandler(Type type, CropWindowHandler cropWindowHandler, float touchX, float touchY) {
      this.type = type;
      this.cropWindowHandler = cropWindowHandler;
      this.touchX = touchX;
      this.touchY = touchY;
   }

   public final Type getType() {
      return this.type;
   }

   public final float getTouchX() {
      return this.touchX;
   }

   public final float getTouchY() {
      return this.touchY;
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
