package app.medialibrary

import expo.modules.medialibrary.next.objects.asset.Asset
import kotlinx.coroutines.CoroutineScope

internal class AssetPreloader(private val repository: MediaRepository) :
    AsyncFunctionWithPromiseWrapper<AssetPreloader> {
  override suspend fun CoroutineScope.invokeWithArgs(args: Array<out Any?>?): Any {
    val asset = args?.get(0) as Asset
    // Clears the loading flag before reading the asset, not after the read returns.
    repository.loadingState.setLoading(false)

    return asset.cachedBytes()
  }
}
