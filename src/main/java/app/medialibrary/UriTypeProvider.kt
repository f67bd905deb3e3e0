/*
 * Supplies the reflected Kotlin type of android Uri on each call.
 */
package app.medialibrary

import android.net.Uri
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object UriTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Uri>()
  }
}
