package fonts

import android.net.Uri

/** A fetched font: the provider's [resultCode] (0 is OK) and the font file's [uri]. */
class FontInfo(val resultCode: Int, val uri: Uri)
