// Stand-in for the emoji metadata reader: it takes the whole mapped font as the emoji metadata table.
package android.support.v4.media.session

import java.nio.ByteBuffer

object a_2 {
    fun B(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
}
