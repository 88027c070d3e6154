package apps

/** A named app; it can be deleted once. */
class AppHandle(val name: String) {
    private var deleted = false

    /**
     * A second delete throws IllegalStateException.
     */
    fun delete() {
        check(!deleted) { "App $name was deleted" }
        deleted = true
    }

    companion object {
        val instances = HashMap<String, AppHandle>()

        /**
         * An unknown name throws IllegalStateException.
         */
        fun getInstance(name: String) = instances[name] ?: error("No app named $name")
    }
}
