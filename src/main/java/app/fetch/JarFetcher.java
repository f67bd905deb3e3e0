package app.fetch;

import A2.C_2;
import A2.r_2;

import B2.w_2;
import B2.x_2;

import Re.K_2;
import Re.Q_2;

import S2.u_2;

import ne.q_2;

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
    public Object fetch(Jc.e_2 continuation) {
        String rawPath = this.request.b();
        String uriPath = rawPath == null ? "" : rawPath;
        // The path must contain '!' to split the archive from the entry; -1 means there is none.
        int separator = q_2.k0(uriPath, '!', 0, false, 6, null);
        if (separator == -1) {
            throw new IllegalStateException(("Invalid jar:file URI: " + this.request).toString());
        }

        Q_2.a_2 pathFactory = Q_2.x;
        // With the separator at the '!', "/a/b.jar!/img.png" gives jar "/a/b.jar" and entry
        // "/img.png"; the '!' itself belongs to neither.
        String jarPath = uriPath.substring(0, separator);
        Q_2 jarFile = Q_2.a_2.e(pathFactory, jarPath, false, 1, null);

        String entryPath = uriPath.substring(separator + 1, uriPath.length());
        Q_2 entryFile = Q_2.a_2.e(pathFactory, entryPath, false, 1, null);

        // The entry is read through a file system opened on the jar, so entryFile is resolved
        // inside the archive, not on disk.
        Re.o_2 fileSystem = K_2.f(this.options.g(), jarFile);
        w_2 source = x_2.d(entryFile, fileSystem, null, null, null, 28, null);

        return new SourceFetchResult(
                source,
                u_2.a.a(S2.j_2.d(entryFile)),
                B2.j_2.DISK
        );
    }

    public static final class Factory implements Fetcher.Factory {
        private final boolean hasJarFileScheme(C_2 data) {
            // Only the exact scheme "jar:file" matches; other jar URIs are declined.
            return Tc.n_2.c(data.c(), "jar:file");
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
