// Stand-in for a Flutter engine platform-plugin class: notes the flag it is given.
package io.flutter.plugin.platform

class q_2 {
    var flag: Boolean? = null

    fun h(flag: Boolean) {
        this.flag = flag
    }
}
