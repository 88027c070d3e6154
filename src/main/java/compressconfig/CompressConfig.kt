/*
 * Global switch read by CompressLog; false, the default, keeps logging off.
 */
package compressconfig

object CompressConfig {
    var showLog = false
}
