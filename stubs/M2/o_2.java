// Stand-in for the image loader's internals (the options of one request); no served jar gives them.
package M2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;

import okio.FileSystem;

public final class o_2 {
    /** How a drawable is fitted into a requested size of another aspect ratio. */
    public enum Scale {
        /** The whole drawable fits inside the size. */
        FIT,
        /** The drawable covers the whole size. */
        FILL
    }

    private final Context context;
    private final FileSystem fileSystem;
    private final Size size;
    private final Scale scale;
    private final N2.c_2 precision;
    private final Bitmap.Config config;

    /** A null size asks for the drawable's own size. */
    public o_2(Context context, FileSystem fileSystem, Size size, Scale scale, N2.c_2 precision, Bitmap.Config config) {
        this.context = context;
        this.fileSystem = fileSystem;
        this.size = size;
        this.scale = scale;
        this.precision = precision;
        this.config = config;
    }

    public Context c() {
        return context;
    }

    public FileSystem g() {
        return fileSystem;
    }

    public N2.c_2 i() {
        return precision;
    }

    public Scale j() {
        return scale;
    }

    public Size k() {
        return size;
    }

    Bitmap.Config config() {
        return config;
    }
}
