/*
 * One-method receiver for a LayoutInfo, so a lambda can serve as it.
 */
package layoutcallback

import layout.LayoutInfo

fun interface LayoutCallback {
    fun accept(info: LayoutInfo)
}
