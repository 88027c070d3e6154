package exif

import android.media.ExifInterface
import java.io.InputStream

/** Reads an image's EXIF orientation through the framework's ExifInterface. */
class ExifReader(stream: InputStream) {
    /**
     * The stream is read here, at construction; later calls do not touch it.
     */
    private val exif = ExifInterface(stream)

    /** Clockwise degrees the orientation tag asks for; 0 when it is missing. */
    fun getRotationDegrees(): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            // Transverse and transpose also mirror the image; only the turn is reported.
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSPOSE -> 270
            else -> 0
        }
}
