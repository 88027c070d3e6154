package compressregistry

import android.graphics.Bitmap.CompressFormat
import compressformat.BitmapFormatHandler
import compressformat.FormatHandler

/** Format number, as the callers send it, to the handler that writes it. */
object FormatRegistry {
    /**
     * WEBP is deprecated from API 30, hence the suppression. Number 2, like any unlisted number,
     * gets null.
     */
    @Suppress("DEPRECATION")
    val handlers: Map<Int, FormatHandler> = mapOf(
        0 to BitmapFormatHandler(CompressFormat.JPEG),
        1 to BitmapFormatHandler(CompressFormat.PNG),
        3 to BitmapFormatHandler(CompressFormat.WEBP)
    )
}
