/*
 * Reads an image stored as an entry inside a zip or jar archive, for URIs with the jar:file
 * scheme. fetch splits the URI path at the first '!' into the archive path and the entry path. It
 * then opens the archive as a zip file system layered on the configured file system. It returns a
 * SourceFetchResult for the entry, with a MIME type guessed from the entry's extension.
 */
package app.fetch;

import coil3.ImageLoader;
import coil3.Uri;
import coil3.decode.DataSource;
import coil3.decode.ImageSource;
import coil3.decode.ImageSourceKt;
import coil3.request.Options;
import coil3.util.FileSystemsKt;
import coil3.util.MimeTypeMap;

import kotlin.coroutines.Continuation;

import okio.FileSystem;
import okio.Okio;
import okio.Path;

public final class JarFetcher implements Fetcher {
    private final Uri request;
    private final Options options;

    public JarFetcher(Uri request, Options options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        String rawPath = this.request.getPath();
        String uriPath = rawPath == null ? "" : rawPath;
        // Example: "/data/a.jar!/img/b.png" splits into "/data/a.jar" and "/img/b.png". Only the
        // first '!' counts, so later ones stay in the entry path.
        int separator = uriPath.indexOf('!');
        if (separator == -1) {
            // A path without '!' has no entry part; a null path, treated as empty, also ends here.
            throw new IllegalStateException("Invalid jar:file URI: " + this.request);
        }

        String jarPath = uriPath.substring(0, separator);
        Path jarFile = Path.get(jarPath);

        String entryPath = uriPath.substring(separator + 1);
        Path entryFile = Path.get(entryPath);

        FileSystem fileSystem;
        try {
            // If the archive cannot be opened, the fetch aborts here before any source is built.
            fileSystem = Okio.openZip(this.options.getFileSystem(), jarFile);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
        // The entry is read from the zip file system, not from the underlying one, so entryFile is
        // resolved inside the archive.
        ImageSource source = ImageSourceKt.ImageSource(entryFile, fileSystem, null, null, null);

        return new SourceFetchResult(
                source,
                MimeTypeMap.INSTANCE.getMimeTypeFromExtension(FileSystemsKt.getExtension(entryFile)),
                DataSource.DISK
        );
    }

    // Rethrows checked exceptions (such as the IOException of openZip) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Factory implements Fetcher.Factory {
        private final boolean hasJarFileScheme(Uri data) {
            return "jar:file".equals(data.getScheme());
        }

        @Override
        public Fetcher create(Object data, Options options, ImageLoader imageLoader) {
            return createFetcher((Uri) data, options, imageLoader);
        }

        public Fetcher createFetcher(Uri data, Options options, ImageLoader imageLoader) {
            if (hasJarFileScheme(data)) {
                return new JarFetcher(data, options);
            }
            // Any other scheme gets null, so this factory does not handle it.
            return null;
        }
    }
}
