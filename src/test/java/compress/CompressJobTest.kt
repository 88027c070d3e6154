/*
 * Robolectric tests that run the compress job, kind 2 of DelegatingRunnable, on a small JPEG and
 * read the replies that a ReplyHandler records: bytes on success and "code: message" strings on
 * error.
 */
package compress

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import app.dispatch.DelegatingRunnable
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.ReplyHandler

@RunWith(RobolectricTestRunner::class)
class CompressJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val replies = mutableListOf<Any?>()
    private val result = object : ReplyHandler {
        override fun success(result: Any?) {
            replies += result
        }

        override fun error(code: String, message: String?, details: Any?) {
            replies += "$code: $message"
        }
    }

    /**
     * The arguments go into the call's list in order, so a call with too few fails when the job
     * reads a missing index.
     */
    private fun compress(vararg args: Any) =
        DelegatingRunnable(2, CompressRequest(CompressCall(args.toList()), result), context).run()

    /** A 40x20 JPEG whose EXIF names a camera make. */
    private fun jpeg(): ByteArray {
        val file = File(context.cacheDir, "source.jpg")
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_MAKE, "Robo"); saveAttributes() }
        return file.readBytes()
    }

    @Test
    fun compressesToTheAskedSizeAndRotationKeepingExif() {
        compress(jpeg(), 30, 10, 80, 90, true, 0, true, 1)
        val bytes = replies.single() as ByteArray
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // FF D8 is the JPEG start-of-image marker, so the output is still a JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        // The 40x20 source comes back 10 wide and 30 high.
        assertEquals(listOf(10, 30), listOf(image.width, image.height))
        // The camera make written by jpeg() survives in the output's EXIF.
        assertEquals("Robo", ExifInterface(bytes.inputStream()).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test
    fun errorsReplyAndShortArgumentsThrowFirst() {
        compress(jpeg(), 30, 10, 80, 0, false, 2, false, 1)
        compress(jpeg(), 0, 10, 80, 0, true, 0, false, 1)
        // Too few arguments throw before any reply, so replies holds only the two errors.
        assertThrows(IndexOutOfBoundsException::class.java) { compress(jpeg(), 30) }
        val errors = listOf("unsupported_format: No handler for format=2", "unknown: width and height must be > 0")
        assertEquals(errors, replies)
    }
}
