package com.canhub.cropper;

/**
 * Holds the crop shapes the crop window is hit-tested for.
 */
public final class CropImageView {
   private CropImageView() {
   }

   public enum CropShape {
      RECTANGLE,
      OVAL,
      RECTANGLE_VERTICAL_ONLY,
      RECTANGLE_HORIZONTAL_ONLY
   }
}
