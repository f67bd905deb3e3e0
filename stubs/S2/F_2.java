// Stand-in for the image loader's internals (drawable checks); no served jar gives them.
package S2;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

public final class F_2 {
    private F_2() {
    }

    /** True when the drawable is a vector, which has to be rasterized to become an image. */
    public static boolean h(Drawable drawable) {
        return drawable instanceof VectorDrawable;
    }
}
