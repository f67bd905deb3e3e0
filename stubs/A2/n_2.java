// Stand-in for the image loader's internals (a decoded image); no served jar gives them.
package A2;

import android.graphics.drawable.Drawable;

public final class n_2 {
    private final Drawable drawable;

    n_2(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
