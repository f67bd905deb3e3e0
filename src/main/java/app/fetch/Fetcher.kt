package app.fetch

import coil3.ImageLoader
import coil3.request.Options

/**
 * Turns one request into its bytes or image. A factory declines data it cannot fetch by
 * returning null.
 */
interface Fetcher {
  suspend fun fetch(): FetchResult?

  interface Factory {
    fun create(data: Any, options: Options, imageLoader: ImageLoader): Fetcher?
  }
}
