/*
 * Supplies the reflected Kotlin type List<Album> on each call.
 */
package app.medialibrary

import expo.modules.medialibrary.next.objects.album.Album
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AlbumListTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<List<Album>>()
  }
}
