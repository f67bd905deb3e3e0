/*
 * Reads an album id, an Either of two lists and a hasNextPage flag by position, marks the
 * repository as loading, and hands the list to the service: the first kind goes with the page
 * flag, the second kind without it.
 */
package app.medialibrary

import expo.modules.kotlin.types.Either
import kotlinx.coroutines.CoroutineScope

internal class AlbumAssetsLoader(private val repository: MediaRepository) :
    AsyncFunctionWithPromiseWrapper<AlbumAssetsLoader> {
  override suspend fun CoroutineScope.invokeWithArgs(args: Array<out Any?>?): Any {
    val albumId = args?.get(0) as String
    val assetsOrUris = args[1] as Either<List<*>, List<*>>
    val hasNextPage = args[2] as Boolean
    repository.loadingState.setLoading(true)

    return repository.service.run {
      if (assetsOrUris.isFirstType(List::class))
          handleFirstList(
              albumId,
              assetsOrUris.getFirstType(List::class),
              hasNextPage,
          )
      else handleSecondList(albumId, assetsOrUris.getSecondType(List::class))
    }
  }
}
