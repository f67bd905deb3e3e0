/*
 * Returns the reflected Kotlin type of AssetField whenever invoked.
 */
package app.medialibrary

import expo.modules.medialibrary.next.records.AssetField
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AssetFieldTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<AssetField>()
  }
}
