/*
 * Immutable value pairing an ImageSource with an optional MIME type and its data source. It is
 * returned by FileFetcher, by JarFetcher and by the non-XML path of AndroidResourceFetcher.
 * Equality and hashing cover all three fields.
 */
package app.fetch;

import coil3.decode.DataSource;
import coil3.decode.ImageSource;

import java.util.Objects;

public final class SourceFetchResult implements FetchResult {
    private final ImageSource source;
    /**
     * Nullable: hashCode uses 0 for it, and equals compares it through Objects.equals.
     */
    private final String mimeType;
    private final DataSource dataSource;

    public SourceFetchResult(ImageSource source, String mimeType, DataSource dataSource) {
        this.source = source;
        this.mimeType = mimeType;
        this.dataSource = dataSource;
    }

    public final DataSource getDataSource() {
        return this.dataSource;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final ImageSource getSource() {
        return this.source;
    }

    @Override
    public String toString() {
        return "SourceFetchResult(source=" + this.source + ", mimeType=" + this.mimeType + ", dataSource=" + this.dataSource + ')';
    }

    @Override
    public int hashCode() {
        // Example: with a null mimeType the hash is source.hashCode() * 31 * 31 +
        // dataSource.hashCode().
        return (((this.source.hashCode() * 31) + (this.mimeType == null ? 0 : this.mimeType.hashCode())) * 31) + this.dataSource.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceFetchResult)) {
            return false;
        }
        SourceFetchResult sourceFetchResult = (SourceFetchResult) obj;
        if (!Objects.equals(this.source, sourceFetchResult.source)) {
            return false;
        }
        if (!Objects.equals(this.mimeType, sourceFetchResult.mimeType)) {
            return false;
        }
        // DataSource is an enum, so identity comparison matches equality.
        return this.dataSource == sourceFetchResult.dataSource;
    }
}
