// Stand-in for the image loader's internals (image source factories); no served jar gives them.
package B2;

import java.io.Closeable;

import okio.BufferedSource;
import okio.FileSystem;
import okio.Path;

public final class x_2 {
    private x_2() {
    }

    /** A source over bytes already open. */
    public static w_2 a(BufferedSource source, FileSystem fileSystem, Object metadata) {
        return new w_2(source, null, fileSystem, null, metadata);
    }

    /**
     * A source over a file of the given file system; closeable is closed with the source. Each
     * set bit of defaults (4: diskCacheKey, 8: closeable, 16: metadata) leaves that argument at
     * its default, null; the last argument is unused. This stand-in has no disk cache, so
     * diskCacheKey is not kept.
     */
    public static w_2 d(Path file, FileSystem fileSystem, String diskCacheKey, Closeable closeable, Object metadata, int defaults, Object unused) {
        return new w_2(null, file, fileSystem, (defaults & 8) != 0 ? null : closeable, (defaults & 16) != 0 ? null : metadata);
    }
}
