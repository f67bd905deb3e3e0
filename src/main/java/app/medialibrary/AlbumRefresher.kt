/*
 * Takes a list of albums as its first argument, marks the repository as loading, and then
 * refreshes each album in list order.
 */
package app.medialibrary

import expo.modules.medialibrary.next.objects.album.Album
import kotlinx.coroutines.CoroutineScope

internal class AlbumRefresher(private val repository: MediaRepository) :
    AsyncFunctionWithPromiseWrapper<AlbumRefresher> {
  override suspend fun CoroutineScope.invokeWithArgs(args: Array<out Any?>?) {
    val albums = args?.get(0) as List<Album>
    repository.loadingState.setLoading(true)

    albums.forEach { it.refresh() }
  }
}
