package app.fetch;

/**
 * Fetch result carrying a decoded image rather than a byte source. isSampled records whether the
 * image was rasterized from a drawable.
 */
public final class ImageFetchResult implements FetchResult {
    private final A2.n_2 image;
    private final boolean isSampled;
    private final B2.j_2 dataSource;

    public ImageFetchResult(A2.n_2 image, boolean isSampled, B2.j_2 dataSource) {
        this.image = image;
        this.isSampled = isSampled;
        this.dataSource = dataSource;
    }

    public final B2.j_2 getDataSource() {
        return this.dataSource;
    }

    public final A2.n_2 getImage() {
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
        // Combines the same three fields that equals compares, so equal results always hash
        // equally.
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
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.image, imageFetchResult.image)) {
            return false;
        }
        if (this.isSampled != imageFetchResult.isSampled) {
            return false;
        }
        // The data source is compared by reference, not with equals.
        return this.dataSource == imageFetchResult.dataSource;
    }
}
