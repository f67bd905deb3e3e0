/*
 * Immutable value returned by fetchers that produce an Image directly rather than a byte source.
 * It holds the image, whether it was sampled, and its data source, and equality and hashing cover
 * all three fields.
 */
package app.fetch;

import coil3.Image;
import coil3.decode.DataSource;

import java.util.Objects;

public final class ImageFetchResult implements FetchResult {
    private final Image image;
    /**
     * AndroidResourceFetcher sets this when it has rasterized a vector drawable to a size.
     */
    private final boolean isSampled;
    private final DataSource dataSource;

    public ImageFetchResult(Image image, boolean isSampled, DataSource dataSource) {
        this.image = image;
        this.isSampled = isSampled;
        this.dataSource = dataSource;
    }

    public final DataSource getDataSource() {
        return this.dataSource;
    }

    public final Image getImage() {
        return this.image;
    }

    public final boolean isSampled() {
        return this.isSampled;
    }

    @Override
    public String toString() {
        return "ImageFetchResult(image=" + this.image + ", isSampled=" + this.isSampled + ", dataSource=" + this.dataSource + ')';
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31, consistent with equals. image and dataSource
        // must be non-null, or this throws.
        return (((this.image.hashCode() * 31) + Boolean.hashCode(this.isSampled)) * 31) + this.dataSource.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageFetchResult)) {
            return false;
        }
        ImageFetchResult imageFetchResult = (ImageFetchResult) obj;
        if (!Objects.equals(this.image, imageFetchResult.image)) {
            return false;
        }
        if (this.isSampled != imageFetchResult.isSampled) {
            return false;
        }
        // DataSource is an enum, so an identity comparison is enough.
        return this.dataSource == imageFetchResult.dataSource;
    }
}
