/*
 * Registers layout callbacks for a context, to be run on a given executor; removal needs only the
 * callback.
 */
package layoutbackend

import android.content.Context
import callbackexec.CallbackExecutor
import layoutcallback.LayoutCallback

interface LayoutBackend {
    fun addListener(context: Context, executor: CallbackExecutor, callback: LayoutCallback)

    fun removeListener(callback: LayoutCallback)
}
