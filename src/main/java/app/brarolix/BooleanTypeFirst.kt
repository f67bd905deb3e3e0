/*
 * Supplies the reflected Kotlin type of non-null Boolean on each call.
 */
package app.brarolix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeFirst : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
