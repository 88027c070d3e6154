package emoji

import android.content.Context
import fonts.FontInfo
import fonts.FontProvider
import messaging.EmojiMetadataRepo

/** Loads the emoji font from [provider]; the result goes to [callback] unless it was cleared. */
class FontMetadataLoader(val context: Context, private val provider: FontProvider, var callback: Callback?) {
    /**
     * Guards callback, so cleanUp's clearing cannot interleave with another holder of the lock.
     */
    val lock = Any()

    interface Callback {
        fun onLoaded(repo: EmojiMetadataRepo)
        fun onFailed(error: Throwable)
    }

    /**
     * Fetches on the calling thread; whatever fetchFont throws reaches the caller.
     */
    fun retrieveFontInfo(): FontInfo = provider.fetchFont()

    /** Ends a load: the callback is dropped, so nothing more is delivered. */
    fun cleanUp() = synchronized(lock) { callback = null }
}
