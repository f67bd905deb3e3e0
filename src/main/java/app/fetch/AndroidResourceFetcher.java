/*
 * Loads images addressed by android.resource URIs, whose authority names a package and whose last
 * path segment is a numeric resource id. The Factory builds a fetcher only for that scheme. fetch
 * then resolves the package's Resources, reads the resource's file name to guess a MIME type, and
 * picks one of two results. XML resources are inflated as drawables, with vector drawables
 * rasterized to the requested size, and returned as an ImageFetchResult. Anything else is opened
 * as a raw stream and returned as a SourceFetchResult. A URI without a package or a numeric id
 * fails with IllegalStateException.
 */
package app.fetch;

import coil3.Image;
import coil3.Image_androidKt;
import coil3.ImageLoader;
import coil3.Uri;
import coil3.UriKt;
import coil3.decode.DataSource;
import coil3.decode.ImageSourceKt;
import coil3.decode.ResourceMetadata;
import coil3.request.ImageRequests_androidKt;
import coil3.request.Options;
import coil3.size.Precision;
import coil3.util.ContextsKt;
import coil3.util.DrawableUtils;
import coil3.util.MimeTypeMap;
import coil3.util.Utils_androidKt;

import kotlin.collections.CollectionsKt;

import okio.Okio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;

import kotlin.KotlinNothingValueException;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

public final class AndroidResourceFetcher implements Fetcher {
    private final Uri request;
    private final Options options;

    public AndroidResourceFetcher(Uri request, Options options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        try {
            String packageName = this.request.getAuthority();
            // When isBlank accepts the name it is treated as absent, which ends in an invalid-URI
            // error.
            if (packageName == null || StringsKt.isBlank(packageName)) {
                packageName = null;
            }
            if (packageName != null) {
                String lastSegment = CollectionsKt.lastOrNull(UriKt.getPathSegments(this.request));
                // Example: a path ending in "12345" parses to id 12345. A name segment such as
                // "icon" gives null, and the URI is rejected.
                Integer parsedId = lastSegment != null ? StringsKt.toIntOrNull(lastSegment) : null;
                if (parsedId != null) {
                    int resId = parsedId.intValue();
                    Context context = this.options.getContext();
                    // The app's own resources come from the context directly. Another package's
                    // resources are loaded through PackageManager, which throws
                    // NameNotFoundException if that package is not installed.
                    Resources pkgResources = packageName.equals(context.getPackageName()) ? context.getResources() : context.getPackageManager().getResourcesForApplication(packageName);
                    boolean isPrimaryPackage = packageName.equals(context.getPackageName());

                    TypedValue tmpValue = new TypedValue();
                    // With resolveRefs true, tmpValue.string holds the resource's file path, whose
                    // extension decides the MIME type.
                    pkgResources.getValue(resId, tmpValue, true);
                    String mimeType = MimeTypeMap.INSTANCE.getMimeTypeFromUrl(tmpValue.string.toString());

                    if ("text/xml".equals(mimeType)) {
                        // Own-package drawables load through the context. A foreign XML drawable
                        // must be inflated against that package's Resources.
                        Drawable drawable = isPrimaryPackage ? ContextsKt.getDrawableCompat(context, resId) : ContextsKt.getXmlDrawableCompat(context, pkgResources, resId);
                        // Vector drawables are drawn into a bitmap using the request's size, scale
                        // and bitmap config, and INEXACT precision allows an approximate size.
                        // This flag is then reported as isSampled.
                        boolean rasterize = Utils_androidKt.isVector(drawable);
                        if (rasterize) {
                            drawable = new BitmapDrawable(context.getResources(), DrawableUtils.INSTANCE.convertToBitmap(drawable, ImageRequests_androidKt.getBitmapConfig(this.options), this.options.getSize(), this.options.getScale(), this.options.getPrecision() == Precision.INEXACT));
                        }
                        Image image = Image_androidKt.asImage(drawable);
                        return new ImageFetchResult(image, rasterize, DataSource.DISK);
                    }

                    TypedValue rawValue = new TypedValue();
                    InputStream stream = pkgResources.openRawResource(resId, rawValue);
                    // Non-XML resources are streamed as raw bytes, with metadata carrying the
                    // package, the id and the density read when the resource was opened.
                    return new SourceFetchResult(ImageSourceKt.ImageSource(Okio.buffer(Okio.source(stream)), this.options.getFileSystem(), new ResourceMetadata(packageName, resId, rawValue.density)), mimeType, DataSource.DISK);
                }

                // Reached when the last path segment is missing or is not an integer.
                throwInvalidUri(this.request);
                // Unreachable, because throwInvalidUri always throws. The statement only gives the
                // branch a terminating statement.
                throw new KotlinNothingValueException();
            }

            // Reached when the authority is null or blank.
            throwInvalidUri(this.request);
            throw new KotlinNothingValueException();
        } catch (Throwable thrown) {
            // Every failure, including IllegalStateException from throwInvalidUri, leaves fetch as
            // the same exception object.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as NameNotFoundException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private Void throwInvalidUri(Uri data) {
        throw new IllegalStateException("Invalid android.resource URI: " + data);
    }

    public static final class Factory implements Fetcher.Factory {
        private final boolean hasAndroidResourceScheme(Uri data) {
            return "android.resource".equals(data.getScheme());
        }

        @Override
        public Fetcher create(Object data, Options options, ImageLoader imageLoader) {
            // The cast assumes the loader passes Uri data. Any other type throws
            // ClassCastException.
            return createFetcher((Uri) data, options, imageLoader);
        }

        public Fetcher createFetcher(Uri data, Options options, ImageLoader imageLoader) {
            if (hasAndroidResourceScheme(data)) {
                return new AndroidResourceFetcher(data, options);
            }
            // A null result means this factory does not handle the data.
            return null;
        }
    }
}
