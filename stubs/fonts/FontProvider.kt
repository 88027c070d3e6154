// Stand-in for the downloadable-fonts provider, a host app serving font files: it hands out one font file.
package fonts

import android.net.Uri
import java.io.File

class FontProvider(private val file: File, private val resultCode: Int = 0) {
    fun fetchFont() = FontInfo(resultCode, Uri.fromFile(file))
}
