package queryvalues

/** A value a media query compares an asset field against. */
class QueryValue private constructor(val value: Any) {
  override fun toString() = value.toString()

  companion object {
    fun fromInt(value: Int) = QueryValue(value)
  }
}
