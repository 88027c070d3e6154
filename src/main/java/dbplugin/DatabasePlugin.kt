package dbplugin

object DatabasePlugin {
    val instances = HashMap<Int, Any?>()
}
