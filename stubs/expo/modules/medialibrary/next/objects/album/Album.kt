// Stand-in for expo-media-library's Album: a folder of media files on the device.
package expo.modules.medialibrary.next.objects.album

import android.net.Uri
import expo.modules.medialibrary.next.objects.asset.Asset
import java.io.File

class Album(val id: String, private val directory: File) {
  /** The assets found by the last refresh. */
  var assets: List<Asset> = emptyList()
    private set

  /** Refreshes the album: lists its folder again, files sorted by name. */
  fun refresh(): List<Asset> {
    assets = directory.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map { Asset(Uri.fromFile(it)) }
    return assets
  }
}
