// Stand-in for expo-media-library's Asset: a media file on the device, known by its file uri.
package expo.modules.medialibrary.next.objects.asset

import android.net.Uri
import java.io.File

class Asset(val uri: Uri) {
  private var data: ByteArray? = null

  /** Reads the asset's bytes now. */
  fun readBytes(): ByteArray = File(requireNotNull(uri.path)).readBytes()

  /** The asset's bytes, read once and then kept in memory. */
  fun cachedBytes(): ByteArray = data ?: readBytes().also { data = it }

  override fun toString() = "Asset($uri)"
}
