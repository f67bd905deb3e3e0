/*
 * Returns the reflected Kotlin type of non-null Double whenever invoked.
 */
package app.brarolix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeThird : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
