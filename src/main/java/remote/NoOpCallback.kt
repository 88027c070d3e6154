package remote

/** A callback that does nothing. */
object NoOpCallback : Runnable {
    /**
     * One shared instance serves every caller that needs a no-op.
     */
    override fun run() {}
}
