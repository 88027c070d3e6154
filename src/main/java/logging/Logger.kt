package logging

import android.util.Log

/**
 * The store's and the plugins' log. Lines at or above [level] are written: 1 is debug, 2 is
 * warnings only.
 */
object Logger {
    var level = 2

    fun isDebugEnabled(): Boolean = level <= 1

    fun log(level: Int, tag: String, message: String, vararg args: Any?) {
        // With level 2, debug lines are dropped before any formatting.
        if (level < this.level) {
            return
        }
        // String.format uses the default locale and throws on a format that does not match its
        // args.
        val text = String.format(message, *args)
        if (level <= 1) Log.d(tag, text) else Log.w(tag, text)
    }

    fun debug(tag: String, message: String, vararg args: Any?) = log(1, tag, message, *args)

    fun warn(tag: String, message: String, vararg args: Any?) = log(2, tag, message, *args)
}
