package tracing

/**
 * A 200-character name keeps its first 127; shorter names are unchanged.
 */
object TraceNames {
    /** Trace section names are limited to 127 characters. */
    fun truncate(name: String) = name.take(127)
}
