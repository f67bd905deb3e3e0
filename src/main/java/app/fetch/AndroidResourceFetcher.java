package app.fetch;

import A2.C_2;
import A2.D_2;
import A2.r_2;

import B2.x_2;
import B2.y_2;

import Fc.u_2;

import Re.K_2;

import S2.F_2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;

import ne.q_2;

/**
 * Fetcher for android.resource URIs: the authority is a package name and the last path segment a
 * numeric resource id.
 */
public final class AndroidResourceFetcher implements Fetcher {
    private final C_2 request;
    private final M2.o_2 options;

    public AndroidResourceFetcher(C_2 request, M2.o_2 options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public Object fetch(Jc.e_2 continuation) {
        try {
            String packageName = this.request.a();
            // When q_2.n0 accepts the name it is treated as absent, which ends in an invalid-URI
            // error.
            if (packageName == null || q_2.n0(packageName)) {
                packageName = null;
            }
            if (packageName != null) {
                String lastSegment = (String) u_2.y0(D_2.f(this.request));
                // A missing or non-numeric last segment leaves parsedId null and the URI is
                // rejected.
                Integer parsedId = lastSegment != null ? q_2.t(lastSegment) : null;
                if (parsedId != null) {
                    int resId = parsedId.intValue();
                    Context context = this.options.c();
                    // The app's own resources come from the context. Other packages go through
                    // PackageManager, which throws a checked exception for unknown packages,
                    // rethrown below via sneakyThrow.
                    Resources pkgResources = Tc.n_2.c(packageName, context.getPackageName()) ? context.getResources() : context.getPackageManager().getResourcesForApplication(packageName);
                    boolean isPrimaryPackage = Tc.n_2.c(packageName, context.getPackageName());

                    TypedValue tmpValue = new TypedValue();
                    // resolveRefs is true, so aliases are followed to the final value, whose file
                    // name gives the MIME type.
                    pkgResources.getValue(resId, tmpValue, true);
                    String mimeType = S2.u_2.a.b(tmpValue.string.toString());

                    // XML resources must be inflated as drawables, since their raw bytes are
                    // compiled XML rather than image data.
                    if (Tc.n_2.c(mimeType, "text/xml")) {
                        Drawable drawable = isPrimaryPackage ? S2.d_2.c(context, resId) : S2.d_2.f(context, pkgResources, resId);
                        boolean rasterize = F_2.h(drawable);
                        // When rasterized, the result reports isSampled as true, using the
                        // requested size and scale from options.
                        if (rasterize) {
                            drawable = new BitmapDrawable(context.getResources(), S2.g_2.a.a(drawable, M2.i_2.h(this.options), this.options.k(), this.options.j(), this.options.i() == N2.c_2.INEXACT));
                        }
                        A2.n_2 image = A2.u_2.c(drawable);
                        return new ImageFetchResult(image, rasterize, B2.j_2.DISK);
                    }

                    TypedValue rawValue = new TypedValue();
                    InputStream stream = pkgResources.openRawResource(resId, rawValue);
                    // The resource density travels with the source so the decoder can scale for
                    // it.
                    return new SourceFetchResult(x_2.a(K_2.d(K_2.l(stream)), this.options.g(), new y_2(packageName, resId, rawValue.density)), mimeType, B2.j_2.DISK);
                }

                throwInvalidUri(this.request);
                // Never reached: throwInvalidUri always throws, but its Void return type does not
                // tell Java this branch ends.
                throw new Ec.g_2();
            }

            throwInvalidUri(this.request);
            throw new Ec.g_2();
        } catch (Throwable thrown) {
            // Checked exceptions leave fetch unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as NameNotFoundException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private Void throwInvalidUri(C_2 data) {
        throw new IllegalStateException("Invalid android.resource URI: " + data);
    }

    public static final class Factory implements Fetcher.Factory {
        private final boolean hasAndroidResourceScheme(C_2 data) {
            return Tc.n_2.c(data.c(), "android.resource");
        }

        @Override
        public Fetcher create(Object data, M2.o_2 options, r_2 imageLoader) {
            return createFetcher((C_2) data, options, imageLoader);
        }

        public Fetcher createFetcher(C_2 data, M2.o_2 options, r_2 imageLoader) {
            if (hasAndroidResourceScheme(data)) {
                return new AndroidResourceFetcher(data, options);
            }
            return null;
        }
    }
}
