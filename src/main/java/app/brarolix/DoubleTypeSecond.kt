/*
 * Supplies the reflected Kotlin type of non-null Double on each call.
 */
package app.brarolix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeSecond : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
