package functions

import channels.Codec

/** A factory chosen by index; 4 makes the messages' codec. */
class IndexedFunction(val index: Int) : () -> Any? {
    /**
     * Each call makes a new Codec; any other index throws IllegalStateException.
     */
    override fun invoke(): Any? = when (index) {
        4 -> Codec()
        else -> error("No function $index")
    }
}
