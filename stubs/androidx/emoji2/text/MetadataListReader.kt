// Stand-in for the emoji metadata reader: it takes the whole mapped font as the emoji metadata table.
package androidx.emoji2.text

import java.nio.ByteBuffer

object MetadataListReader {
    fun read(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
}
