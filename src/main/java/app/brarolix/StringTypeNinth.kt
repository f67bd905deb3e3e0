/*
 * Returns the reflected Kotlin type of non-null String whenever invoked.
 */
package app.brarolix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeNinth : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
