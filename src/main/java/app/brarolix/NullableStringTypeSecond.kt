/*
 * Returns the reflected Kotlin type String?, marked nullable, whenever invoked.
 */
package app.brarolix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeSecond : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
