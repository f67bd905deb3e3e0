package app.fetch;

/**
 * What a fetcher hands back: an undecoded source (SourceFetchResult) or a ready image
 * (ImageFetchResult).
 */
public interface FetchResult {
}
