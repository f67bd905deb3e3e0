// Stand-in for the image loader's internals (drawables of resource ids); no served jar gives them.
package S2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class d_2 {
    private d_2() {
    }

    /** A drawable of this app, themed by the context. */
    public static Drawable c(Context context, int resId) {
        return context.getDrawable(resId);
    }

    /** A drawable of another package's resources, which this app's theme does not apply to. */
    public static Drawable f(Context context, Resources resources, int resId) {
        return resources.getDrawable(resId, null);
    }
}
