package remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import app.dispatch.DelegatingRunnable
import logging.Logger
import rpc.CallStatus
import scheduling.TimerKind
import scheduling.WorkQueue
import timers.ScheduledTaskHolder
import java.util.concurrent.ScheduledFuture

enum class StreamStatus { Initial, Starting, Open, Healthy, Error }

enum class NetworkStatus { REACHABLE, UNREACHABLE }

/** Headers whose values are logged when a stream receives them (lower-cased names). */
object HeaderFilter {
    /**
     * Entries must be lower-case to match lower-cased header names.
     */
    val loggedHeaders = setOf("date", "server", "via", "x-request-id")
}

/** The delay before a stream's next reconnect. */
class Backoff {
    var delayMs = 0L

    fun reset() {
        delayMs = 0
    }
}

/** A stream to the backend: started, opened by the transport, closed with a call status. */
open class AbstractStream(val workQueue: WorkQueue, val timerKind: TimerKind) {
    var state = StreamStatus.Initial
    val backoff = Backoff()
    var healthTimer: ScheduledTaskHolder? = null
    var callStatus: CallStatus? = null

    /**
     * Initial and Error count as not started, while Starting already counts as started.
     */
    fun isStarted() = state == StreamStatus.Starting || state == StreamStatus.Open || state == StreamStatus.Healthy

    fun start() {
        state = StreamStatus.Starting
    }

    /** Ends the stream in [status], cancelling its health check. */
    fun close(status: StreamStatus, callStatus: CallStatus?) {
        (healthTimer?.pending as ScheduledFuture<*>?)?.cancel(false)
        // cancel(false) lets a health check that is already running finish, and clearing the
        // holder keeps a later close from cancelling again.
        healthTimer = null
        state = status
        this.callStatus = callStatus
    }

    fun resetBackoff() = backoff.reset()

    companion object {
        // 10 000 ms, which is ten seconds.
        const val healthCheckDelay = 10_000L
    }
}

/** Kind 1: the health check; a stream still open when it fires is healthy. */
class StreamAction(val stream: AbstractStream, val kind: Int) : Runnable {
    override fun run() {
        // Only a stream that is still Open becomes Healthy; one closed or in error by then is left
        // as it is.
        if (kind == 1 && stream.state == StreamStatus.Open) {
            stream.state = StreamStatus.Healthy
        }
    }
}

/** The online state: 0 unknown, 1 connecting, 2 online, 3 offline. */
class RetryTimer {
    var state = 0
        private set
    var timeoutTask: ScheduledTaskHolder? = null

    /** Leaving a state cancels the timeout that was waiting in it. */
    fun setState(newState: Int) {
        // Setting the current state again keeps the pending timeout.
        if (newState != state) {
            (timeoutTask?.pending as ScheduledFuture<*>?)?.cancel(false)
            timeoutTask = null
            state = newState
        }
    }

    /**
     * Logged as a warning, so it shows at the default level 2.
     */
    fun report(message: String) = Logger.warn("RetryTimer", "%s", message)
}

/** The remote store: its write and watch streams and whether the network is enabled. */
class RemoteStore(val backend: Any?, val writeStream: AbstractStream, val watchStream: AbstractStream) {
    var networkEnabled = false
    val retryTimer = RetryTimer()

    /**
     * Both close to Initial with no call status, so a stop is not recorded as an error.
     */
    fun stopStreams() {
        writeStream.close(StreamStatus.Initial, null)
        watchStream.close(StreamStatus.Initial, null)
    }

    fun startStreams() {
        networkEnabled = true
        writeStream.start()
        watchStream.start()
    }
}

/** Reports network changes to [remoteStore]; the caller registers it. */
class NetworkCallback(val remoteStore: RemoteStore) : ConnectivityManager.NetworkCallback() {
    /**
     * Runs inline on the thread that delivers the network callback.
     */
    override fun onAvailable(network: Network) = DelegatingRunnable(19, remoteStore, NetworkStatus.REACHABLE).run()

    override fun onLost(network: Network) = DelegatingRunnable(19, remoteStore, NetworkStatus.UNREACHABLE).run()
}

/** The connectivity broadcast's form of [NetworkCallback]. */
class NetworkReceiver(val remoteStore: RemoteStore) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra counts as connected.
        val lost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        DelegatingRunnable(19, remoteStore, if (lost) NetworkStatus.UNREACHABLE else NetworkStatus.REACHABLE).run()
    }
}
