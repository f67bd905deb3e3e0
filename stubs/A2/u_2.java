// Stand-in for the image loader's internals (image factories); no served jar gives them.
package A2;

import android.graphics.drawable.Drawable;

public final class u_2 {
    private u_2() {
    }

    /** The image showing this drawable. */
    public static n_2 c(Drawable drawable) {
        return new n_2(drawable);
    }
}
