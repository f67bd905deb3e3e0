/*
 * Supplies the reflected Kotlin type of Asset on each call.
 */
package app.medialibrary

import expo.modules.medialibrary.next.objects.asset.Asset
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AssetTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Asset>()
  }
}
