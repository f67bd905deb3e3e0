package app.fetch

/**
 * Turns one request into its bytes or image. A factory declines data it cannot fetch by
 * returning null.
 */
interface Fetcher {
  suspend fun fetch(): FetchResult?

  interface Factory {
    fun create(data: Any, options: M2.o_2, imageLoader: A2.r_2): Fetcher?
  }
}
