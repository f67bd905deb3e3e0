// Stand-in for the image loader's internals (drawing a drawable into a bitmap); no served jar gives them.
package S2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Size;

import M2.o_2;

public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }

    /**
     * Draws the drawable into a new bitmap. Without a size the drawable's own size is used. With
     * one, the drawable is scaled to fit or fill it keeping its aspect ratio; an exact request gets
     * a bitmap of exactly that size with the drawable centred, an inexact one just the scaled
     * drawable's size.
     */
    public Bitmap a(Drawable drawable, Bitmap.Config config, Size size, o_2.Scale scale, boolean allowInexact) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            // Shapes and colours have no size of their own: they take the requested one.
            width = size != null ? size.getWidth() : 1;
            height = size != null ? size.getHeight() : 1;
        }
        int outWidth = width;
        int outHeight = height;
        if (size != null) {
            float widthRatio = size.getWidth() / (float) width;
            float heightRatio = size.getHeight() / (float) height;
            float ratio = scale == o_2.Scale.FILL ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
            width = Math.max(1, Math.round(width * ratio));
            height = Math.max(1, Math.round(height * ratio));
            outWidth = allowInexact ? width : size.getWidth();
            outHeight = allowInexact ? height : size.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, config);
        int left = (outWidth - width) / 2;
        int top = (outHeight - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
