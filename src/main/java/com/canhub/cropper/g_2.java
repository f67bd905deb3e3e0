package com.canhub.cropper;

/**
 * Crop options: the smallest crop window in view pixels, and the smallest and largest crop result
 * in image pixels.
 */
public final class g_2 {
   public float c0;
   public float d0;
   public int e0;
   public int f0;
   public int g0;
   public int h0;
}
