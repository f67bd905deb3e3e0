package app.fetch;

import A2.C_2;
import A2.r_2;

import B2.w_2;
import B2.x_2;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import S2.u_2;

import okio.FileSystem;
import okio.Okio;
import okio.Path;

/**
 * Fetcher for jar:file URIs, which point at an entry inside a jar archive.
 */
public final class JarFetcher implements Fetcher {
    private final C_2 request;
    private final M2.o_2 options;

    public JarFetcher(C_2 request, M2.o_2 options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        String rawPath = this.request.b();
        String uriPath = rawPath == null ? "" : rawPath;
        // The path must contain '!' to split the archive from the entry; -1 means there is none.
        int separator = uriPath.indexOf('!');
        if (separator == -1) {
            throw new IllegalStateException(("Invalid jar:file URI: " + this.request).toString());
        }

        Path.Companion pathFactory = Path.Companion;
        // With the separator at the '!', "/a/b.jar!/img.png" gives jar "/a/b.jar" and entry
        // "/img.png"; the '!' itself belongs to neither.
        String jarPath = uriPath.substring(0, separator);
        Path jarFile = pathFactory.get(jarPath);

        String entryPath = uriPath.substring(separator + 1, uriPath.length());
        Path entryFile = pathFactory.get(entryPath);

        // The entry is read through a file system opened on the jar, so entryFile is resolved
        // inside the archive, not on disk.
        FileSystem fileSystem;
        try {
            fileSystem = Okio.openZip(this.options.g(), jarFile);
        } catch (Throwable thrown) {
            // Checked exceptions leave fetch unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
        w_2 source = x_2.d(entryFile, fileSystem, null, null, null, 28, null);

        return new SourceFetchResult(
                source,
                u_2.a.a(S2.j_2.d(entryFile)),
                B2.j_2.DISK
        );
    }

    // Rethrows checked exceptions (such as the IOException of openZip) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Factory implements Fetcher.Factory {
        private final boolean hasJarFileScheme(C_2 data) {
            // Only the exact scheme "jar:file" matches; other jar URIs are declined.
            return Intrinsics.areEqual(data.c(), "jar:file");
        }

        @Override
        public Fetcher create(Object data, M2.o_2 options, r_2 imageLoader) {
            return createFetcher((C_2) data, options, imageLoader);
        }

        public Fetcher createFetcher(C_2 data, M2.o_2 options, r_2 imageLoader) {
            if (hasJarFileScheme(data)) {
                return new JarFetcher(data, options);
            }
            return null;
        }
    }
}
