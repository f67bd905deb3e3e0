/*
 * Supplies the reflected Kotlin type of AssetField on each call.
 */
package app.medialibrary

import expo.modules.medialibrary.next.records.AssetField
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AssetFieldClassProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<AssetField>()
  }
}
