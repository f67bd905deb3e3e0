package app.fetch;

import A2.C_2;
import A2.D_2;
import A2.r_2;

import B2.x_2;
import B2.y_2;

import kotlin.collections.CollectionsKt;

import okio.Okio;

import S2.F_2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;

import kotlin.KotlinNothingValueException;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
    public Object fetch(Continuation continuation) {
        try {
            String packageName = this.request.a();
            // When isBlank accepts the name it is treated as absent, which ends in an invalid-URI
            // error.
            if (packageName == null || StringsKt.isBlank(packageName)) {
                packageName = null;
            }
            if (packageName != null) {
                String lastSegment = (String) CollectionsKt.lastOrNull(D_2.f(this.request));
                // A missing or non-numeric last segment leaves parsedId null and the URI is
                // rejected.
                Integer parsedId = lastSegment != null ? StringsKt.toIntOrNull(lastSegment) : null;
                if (parsedId != null) {
                    int resId = parsedId.intValue();
                    Context context = this.options.c();
                    // The app's own resources come from the context. Other packages go through
                    // PackageManager, which throws a checked exception for unknown packages,
                    // rethrown below via sneakyThrow.
                    Resources pkgResources = Intrinsics.areEqual(packageName, context.getPackageName()) ? context.getResources() : context.getPackageManager().getResourcesForApplication(packageName);
                    boolean isPrimaryPackage = Intrinsics.areEqual(packageName, context.getPackageName());

                    TypedValue tmpValue = new TypedValue();
                    // resolveRefs is true, so aliases are followed to the final value, whose file
                    // name gives the MIME type.
                    pkgResources.getValue(resId, tmpValue, true);
                    String mimeType = S2.u_2.a.b(tmpValue.string.toString());

                    // XML resources must be inflated as drawables, since their raw bytes are
                    // compiled XML rather than image data.
                    if (Intrinsics.areEqual(mimeType, "text/xml")) {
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
                    return new SourceFetchResult(x_2.a(Okio.buffer(Okio.source(stream)), this.options.g(), new y_2(packageName, resId, rawValue.density)), mimeType, B2.j_2.DISK);
                }

                throwInvalidUri(this.request);
                // Never reached: throwInvalidUri always throws, but its Void return type does not
                // tell Java this branch ends.
                throw new KotlinNothingValueException();
            }

            throwInvalidUri(this.request);
            throw new KotlinNothingValueException();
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
            return Intrinsics.areEqual(data.c(), "android.resource");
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
