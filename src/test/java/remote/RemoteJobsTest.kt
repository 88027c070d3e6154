/*
 * Drives a stream, a remote store, its network hooks, an event relay and a retry timer through
 * runnables chosen by an integer code, then checks their state and what they logged. Each test
 * builds its own objects, and `stream()` gives each one a fresh queue. Log lines are read back
 * through Robolectric's `ShadowLog`.
 */
package remote

import android.content.*
import android.net.ConnectivityManager as CM
import app.dispatch.DelegatingRunnable as D
import app.tasks.DispatchRunnable as X
import logging.Logger
import observers.StreamListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import rpc.*
import scheduling.WorkQueue
import storeapi.*

@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    // Each call makes a new `WorkQueue`, so no two streams share scheduling state. The second test
    // gives `RemoteStore` the stream it inspects plus a separate one.
    private fun stream() = AbstractStream(WorkQueue(), scheduling.TimerKind.HEALTH_CHECK)

    @Test
    fun streamOpenHeadersAndClose() {
        val s = stream()
        val l = StreamListener(s)
        // Before any open step, code 16 with a non-zero status must throw `AssertionError`.
        assertThrows(AssertionError::class.java) { D(16, l, CallStatus(1)).run() }
        // A non-zero delay here lets the check below show that opening reset the backoff to 0.
        s.backoff.delayMs = 5
        X(l, 14).run()
        // The timer is taken after the first open so that `assertSame` can prove a second open
        // keeps the same health timer.
        val timer = s.healthTimer
        X(l, 14).run()
        assertTrue(s.state == StreamStatus.Open && s.backoff.delayMs == 0L && timer!!.current is StreamAction)
        assertSame(timer, s.healthTimer)
        val h = HeaderBlock("Date" to "today", "X-Secret" to "s")
        Logger.level = 1
        D(15, l, HeaderBlock("X-Secret" to "s")).run()
        D(15, l, h).run()
        D(16, l, CallStatus(0)).run()
        Logger.level = 2
        D(15, l, h).run()
        // Dropping everything up to the first ") " leaves only the message text. There must be
        // exactly three entries: the Date-only headers, the close, and one more, which the test
        // drops first. X-Secret is absent from the headers line, and the level-2 call adds
        // nothing.
        val logs = ShadowLog.getLogsForTag("AbstractStream").map { it.msg.substringAfter(") ") }
        assertEquals(listOf("Stream received headers: {Date=today}", "Stream closed."), logs.drop(1))
        // After the close with status 0, the state is expected to be `Error` while the stored
        // status still reports ok.
        assertTrue(s.state == StreamStatus.Error && s.callStatus!!.isOk())
    }

    @Test
    fun networkChangesRestartStreams() {
        val s = stream()
        val w = RemoteStore(null, s, stream())
        // An unreachable report before the streams start leaves the retry timer at 0.
        D(19, w, NetworkStatus.UNREACHABLE).run()
        assertEquals(0, w.retryTimer.state)
        w.startStreams()
        w.retryTimer.setState(2)
        // Once the streams have started, a reachable report keeps the state of 2 that was set by
        // hand.
        D(19, w, NetworkStatus.REACHABLE).run()
        assertEquals(2, w.retryTimer.state)
        s.backoff.delayMs = 5
        val ctx = RuntimeEnvironment.getApplication()
        val cm = ctx.getSystemService(CM::class.java)!!
        val cb = NetworkCallback(w)
        cm.registerDefaultNetworkCallback(cb)
        // Losing the default network must set the timer to 1, put the stream back to `Starting`,
        // and clear the delay of 5 set above.
        cb.onLost(ShadowNetwork.newInstance(1))
        assertTrue(w.retryTimer.state == 1 && s.state == StreamStatus.Starting && s.backoff.delayMs == 0L)
        val r = NetworkReceiver(w)
        ctx.registerReceiver(r, IntentFilter(CM.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED)
        w.retryTimer.setState(3)
        // An empty broadcast through the receiver takes the timer from 3 to 1.
        r.onReceive(ctx, Intent())
        assertEquals(1, w.retryTimer.state)
        val m = connectivity.NetworkMonitor(cm, ctx)
        D(17, m, cb).run()
        D(18, m, r).run()
        // Empty shadow lists after codes 17 and 18 show that the monitor unregistered both the
        // callback and the receiver.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty() && shadowOf(ctx).registeredReceivers.isEmpty())
    }

    @Test
    fun eventsBufferedAndTimerTimesOut() {
        val relay = EventRelay()
        val got = ArrayList<Any?>()
        // Event 1 is sent before any sink is attached. The expected `[1, 2]` means it was held
        // back and delivered first once the sink arrived.
        D(9, relay, StoreEvent(1)).run()
        relay.dispatcher.sink.attach { got.add(it.value) }
        D(9, relay, StoreEvent(2)).run()
        assertEquals(listOf(1, 2), got)
        val t = RetryTimer()
        // Code 15 fails on a fresh timer. After `setState(1)` it ends in state 3 and logs a line
        // starting with "Backend".
        assertThrows(IllegalStateException::class.java) { X(t, 15).run() }
        t.setState(1)
        X(t, 15).run()
        assertTrue(t.state == 3 && ShadowLog.getLogsForTag("RetryTimer")[0].msg.startsWith("Backend"))
    }
}
