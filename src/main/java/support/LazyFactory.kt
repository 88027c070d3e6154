package support

import J4.LazyValue

object LazyFactory {
    fun create(fn: () -> Any?) = LazyValue(fn)
}
