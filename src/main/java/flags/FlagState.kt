/*
 * Completion and cancellation flags, volatile so each write is seen by other threads, as
 * Job.cancel relies on.
 */
package flags

class FlagState {
    @Volatile
    var completed = false

    @Volatile
    var cancelled = false
}
