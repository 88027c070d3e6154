package compresslog

import android.util.Log
import compressconfig.CompressConfig

object CompressLog {
    /** Writes [msg] only when [CompressConfig.showLog] is set. */
    fun log(msg: Any?) {
        // A null msg logs the text "null".
        if (CompressConfig.showLog) Log.i("ImageCompress", msg.toString())
    }
}
