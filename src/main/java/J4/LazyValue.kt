package J4

/** A value computed once, on the first [current]. */
class LazyValue(compute: () -> Any?) {
    private val value by lazy(compute)

    fun current(): Any? = value
}
