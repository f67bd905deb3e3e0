// Stand-in for the image loader's internals (option helpers); no served jar gives them.
package M2;

import android.graphics.Bitmap;

public final class i_2 {
    private i_2() {
    }

    /** The config to draw into: a hardware bitmap takes no canvas, so it is drawn as ARGB_8888. */
    public static Bitmap.Config h(o_2 options) {
        return options.config() == Bitmap.Config.HARDWARE ? Bitmap.Config.ARGB_8888 : options.config();
    }
}
