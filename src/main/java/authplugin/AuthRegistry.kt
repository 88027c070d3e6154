package authplugin

object AuthRegistry {
    val instances = HashMap<String, Any?>()
}
