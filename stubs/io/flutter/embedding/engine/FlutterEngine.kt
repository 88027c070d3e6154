// Stand-in for the Flutter engine and its native bridge: notes the calls made on it.
package io.flutter.embedding.engine

class FlutterEngine(val flutterJni: FlutterJNI)

class FlutterJNI {
    var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}
