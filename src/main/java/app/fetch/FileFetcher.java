/*
 * Turns a file URI into a disk-backed image source. fetch converts the URI to a path and wraps it
 * in an ImageSource over the file system configured in the options. The MIME type is guessed from
 * the file's extension, and the result is marked as coming from disk.
 */
package app.fetch;

import coil3.ImageLoader;
import coil3.Uri;
import coil3.UriKt;
import coil3.decode.DataSource;
import coil3.decode.ImageSourceKt;
import coil3.request.Options;
import coil3.util.FileSystemsKt;
import coil3.util.MimeTypeMap;
import coil3.util.UtilsKt;

import kotlin.coroutines.Continuation;

import okio.Path;

/**
 * Fetcher for requests that resolve to a local file path. The factory builds it only when the data
 * is a file URI.
 */
public final class FileFetcher implements Fetcher {
    private final Uri request;
    private final Options options;

    public FileFetcher(Uri request, Options options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        String filePath = UriKt.getFilePath(this.request);
        // A URI that yields no file path fails here, before any path is built.
        if (filePath == null) {
            throw new IllegalStateException("filePath == null");
        }
        Path path = Path.get(filePath);
        // The MIME type comes from the extension alone, so "photo.png" is typed by "png" whatever
        // the file actually contains.
        return new SourceFetchResult(ImageSourceKt.ImageSource(path, this.options.getFileSystem(), null, null, null), MimeTypeMap.INSTANCE.getMimeTypeFromExtension(FileSystemsKt.getExtension(path)), DataSource.DISK);
    }

    public static final class Factory implements Fetcher.Factory {
        @Override
        public Fetcher create(Object data, Options options, ImageLoader imageLoader) {
            return createFetcher((Uri) data, options, imageLoader);
        }

        public Fetcher createFetcher(Uri data, Options options, ImageLoader imageLoader) {
            if (UtilsKt.isFileUri(data)) {
                return new FileFetcher(data, options);
            }

            // Non-file URIs get null, leaving the data to other factories.
            return null;
        }
    }
}
