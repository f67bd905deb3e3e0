// Stand-in for Expo's Either (expo-modules-core): an argument that came in as one of two types.
package expo.modules.kotlin.types

import kotlin.reflect.KClass
import kotlin.reflect.cast

/**
 * Keeps which of the two forms the value came in as, so two forms of the same class (two lists)
 * stay apart.
 */
class Either<FirstType : Any, SecondType : Any> private constructor(
    private val value: Any,
    private val isFirst: Boolean,
) {
  /** True when the value came in as the first form and is a [type]. */
  fun isFirstType(type: KClass<*>): Boolean = isFirst && type.isInstance(value)

  /** The value as the first form; throws when it came in as the second. */
  fun getFirstType(type: KClass<FirstType>): FirstType {
    check(isFirst) { "Either holds its second form" }
    return type.cast(value)
  }

  /** The value as the second form; throws when it came in as the first. */
  fun getSecondType(type: KClass<SecondType>): SecondType {
    check(!isFirst) { "Either holds its first form" }
    return type.cast(value)
  }

  companion object {
    fun <FirstType : Any, SecondType : Any> first(value: FirstType) = Either<FirstType, SecondType>(value, true)

    fun <FirstType : Any, SecondType : Any> second(value: SecondType) = Either<FirstType, SecondType>(value, false)
  }
}
