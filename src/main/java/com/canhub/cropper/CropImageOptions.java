package com.canhub.cropper;

/**
 * Crop options: the smallest crop window in view pixels, and the smallest and largest crop result
 * in image pixels.
 */
public final class CropImageOptions {
   public float minCropWindowWidth;
   public float minCropWindowHeight;
   public int minCropResultWidth;
   public int minCropResultHeight;
   public int maxCropResultWidth;
   public int maxCropResultHeight;
}
