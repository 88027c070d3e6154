/*
 * Turns encoded image bytes into a resized, rotated image written to a stream in one bitmap
 * format. The handler decodes at a sample size, scales to the exact requested width and height,
 * rotates by the given degrees, then compresses at the given quality. For JPEG with keepExif set,
 * the output passes through a temp file in the cache directory so that every EXIF tag except
 * orientation can be copied from the source bytes before the file's bytes reach the stream. The
 * stream is written to but never closed here.
 */
package compressformat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.OutputStream

/** Writes an image in one format. */
interface FormatHandler {
    fun compress(
        context: Context,
        bytes: ByteArray,
        stream: OutputStream,
        width: Int,
        height: Int,
        quality: Int,
        rotation: Int,
        keepExif: Boolean,
        inSampleSize: Int
    )
}

/** Decodes at inSampleSize, scales to the size, rotates, and writes [format] at the quality. */
class BitmapFormatHandler(private val format: Bitmap.CompressFormat) : FormatHandler {
    override fun compress(
        context: Context,
        bytes: ByteArray,
        stream: OutputStream,
        width: Int,
        height: Int,
        quality: Int,
        rotation: Int,
        keepExif: Boolean,
        inSampleSize: Int
    ) {
        // An inSampleSize of 2 decodes a 4000x3000 image at 2000x1500 before scaling, which saves
        // memory.
        val options = BitmapFactory.Options().also { it.inSampleSize = inSampleSize }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalArgumentException("Cannot decode the image")
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)
        // Scaling comes before rotating, so a 400x300 target turned 90 degrees comes out 300 wide
        // and 400 high.
        val image = Bitmap.createBitmap(scaled, 0, 0, width, height, matrix, true)
        // A non-JPEG format, or keepExif off, is written straight to the stream without tags.
        if (!keepExif || format != Bitmap.CompressFormat.JPEG) {
            check(image.compress(format, quality, stream)) { "Cannot write $format" }
            return
        }
        // ExifInterface saves only into a file, so the JPEG passes through one.
        val file = File.createTempFile("compress", ".jpg", context.cacheDir)
        try {
            file.outputStream().use { check(image.compress(format, quality, it)) { "Cannot write $format" } }
            val source = ExifInterface(bytes.inputStream())
            val target = ExifInterface(file)
            // The pixels are already turned, so the orientation is not carried over.
            for (field in ExifInterface::class.java.fields) {
                if (!field.name.startsWith("TAG_") || field.name == "TAG_ORIENTATION") continue
                val tag = field.get(null) as? String ?: continue
                source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
            }
            target.saveAttributes()
            stream.write(file.readBytes())
        } finally {
            // The temp file is removed even when writing or copying the tags throws.
            file.delete()
        }
    }
}
