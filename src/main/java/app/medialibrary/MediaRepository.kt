package app.medialibrary

import android.net.Uri
import expo.modules.medialibrary.next.objects.asset.Asset

/**
 * State the media-library function bodies share: whether a load is under way, and the assets
 * loaded for each album.
 */
internal class MediaRepository {
  val loadingState = LoadingState()
  val service = Service()

  class LoadingState {
    private var loading = false

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
      this.loading = loading
    }
  }

  inner class Service {
    private val albums = HashMap<String, MutableList<Asset>>()

    /**
     * A page of the album's assets: added after the pages already loaded. The last page (no next
     * page) ends the load.
     */
    fun handleFirstList(albumId: String, assets: List<*>, hasNextPage: Boolean): List<Asset> {
      albums.getOrPut(albumId) { ArrayList() }.addAll(assets.map { it as Asset })
      if (!hasNextPage) loadingState.setLoading(false)
      return albums.getValue(albumId).toList()
    }

    /** The album's whole content as uris: replaces what was loaded and ends the load. */
    fun handleSecondList(albumId: String, uris: List<*>): List<Asset> {
      albums[albumId] = uris.mapTo(ArrayList()) { Asset(it as Uri) }
      loadingState.setLoading(false)
      return albums.getValue(albumId).toList()
    }
  }
}
