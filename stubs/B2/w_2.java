// Stand-in for the image loader's internals (an undecoded image source); no served jar gives them.
package B2;

import java.io.Closeable;
import java.io.IOException;

import okio.BufferedSource;
import okio.FileSystem;
import okio.Okio;
import okio.Path;

/** Bytes not yet decoded: an open source, or a file read through its file system on demand. */
public final class w_2 implements Closeable {
    private final BufferedSource source;
    private final Path file;
    private final FileSystem fileSystem;
    private final Closeable closeable;
    private final Object metadata;

    w_2(BufferedSource source, Path file, FileSystem fileSystem, Closeable closeable, Object metadata) {
        this.source = source;
        this.file = file;
        this.fileSystem = fileSystem;
        this.closeable = closeable;
        this.metadata = metadata;
    }

    /** The bytes; a file source opens the file each time. */
    public BufferedSource source() throws IOException {
        return source != null ? source : Okio.buffer(fileSystem.source(file));
    }

    public Object getMetadata() {
        return metadata;
    }

    @Override
    public void close() throws IOException {
        if (source != null) {
            source.close();
        }
        if (closeable != null) {
            closeable.close();
        }
    }
}
