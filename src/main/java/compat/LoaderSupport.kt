/*
 * Small helpers: a state check that throws IllegalStateException with the given message when its
 * condition is false, and a read-only memory mapping of the file behind a content URI.
 */
package compat

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object LoaderSupport {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }

    /** Maps the file behind [uri] read-only; null when it can't be opened. */
    fun mapFont(context: Context, uri: Uri): MappedByteBuffer? = try {
        // A null descriptor makes the whole result null; use closes the descriptor and the
        // channel, and the mapping stays usable after the channel closes.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
        }
    } catch (e: IOException) {
        null
    }
}
