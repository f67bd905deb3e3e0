package app.fetch;

import A2.C_2;
import A2.D_2;
import A2.r_2;

import B2.x_2;

import kotlin.coroutines.Continuation;

import okio.Path;

import S2.E_2;
import S2.u_2;

/**
 * Fetcher for requests that resolve to a local file path. The factory builds it only when E_2.l
 * accepts the data.
 */
public final class FileFetcher implements Fetcher {
    private final C_2 request;
    private final M2.o_2 options;

    public FileFetcher(C_2 request, M2.o_2 options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        Path.Companion pathFactory = Path.Companion;
        String filePath = D_2.d(this.request);
        // A request that passed the factory check but yields no path is a broken invariant, so
        // fail loudly instead of building a null path.
        if (filePath == null) {
            throw new IllegalStateException("filePath == null");
        }
        Path path = pathFactory.get(filePath);
        return new SourceFetchResult(x_2.d(path, this.options.g(), null, null, null, 28, null), u_2.a.a(S2.j_2.d(path)), B2.j_2.DISK);
    }

    /**
     * Returning null from createFetcher means this factory declines the data.
     */
    public static final class Factory implements Fetcher.Factory {
        @Override
        public Fetcher create(Object data, M2.o_2 options, r_2 imageLoader) {
            return createFetcher((C_2) data, options, imageLoader);
        }

        public Fetcher createFetcher(C_2 data, M2.o_2 options, r_2 imageLoader) {
            if (E_2.l(data)) {
                return new FileFetcher(data, options);
            }

            return null;
        }
    }
}
