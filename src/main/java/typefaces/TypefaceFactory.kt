package typefaces

import android.content.Context
import android.graphics.Typeface
import fonts.FontInfo

class TypefaceFactory {
    /** A typeface in [style] from the first font's file, or null when there is no font. */
    fun create(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
        // Only the first font is used; a missing URI or path also gives null.
        val path = fonts.firstOrNull()?.uri?.path ?: return null
        // The style is applied on top of the face loaded from the file.
        return Typeface.create(Typeface.createFromFile(path), style)
    }

    companion object {
        val impl = TypefaceFactory()
    }
}
