package plugin

/** A plugin's instance; it shuts down once. */
class PluginInstance {
    private var isShutdown = false

    /**
     * A second shutdown throws IllegalStateException.
     */
    fun shutdown() {
        check(!isShutdown) { "Already shut down" }
        isShutdown = true
    }

    companion object {
        val cachedInstances = HashMap<String, PluginInstance>()
    }
}
