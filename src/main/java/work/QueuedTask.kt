/*
 * Holds one Runnable as a queued unit of work.
 */
package work

class QueuedTask(val runnable: Runnable)
