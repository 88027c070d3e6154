/*
 * Robolectric tests that run delegating and dispatch runnables by kind against platform objects,
 * from transport uploads and job services to metadata files, font loading and lifecycle events,
 * and check the side effect each one leaves. The helpers d and x only build the runnable and run
 * it on the test thread.
 */
package app

import activity.DrawReporter
import android.app.Activity
import android.app.job.JobParameters
import android.content.Intent
import android.os.*
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.ProcessLifecycleOwner
import app.dispatch.DelegatingRunnable
import app.tasks.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import com.razorpay.razorpay_flutter.RazorpayDelegate
import emoji.FontMetadataLoader
import fonts.FontProvider
import messaging.*
import messaging.MessageQueue
import metadata.UserMetadata
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import prefs.PersistedQueue
import priority.Priority
import sending.ForcedSender
import storage.TaskState
import transport.*
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()

    private fun d(kind: Int, target: Any?, arg: Any?) = DelegatingRunnable(kind, target, arg).run()
    private fun x(target: Any?, kind: Int) = DispatchRunnable(target, kind).run()

    class Drawn : Activity() {
        var n = 0
        override fun reportFullyDrawn() { n++ }
    }

    @Test fun forcedSendUploadsAtHighestOrWarns() {
        val up = TransportRuntime.getInstance().uploader
        // TransportContext is a data class whose equality includes priority, so these events are
        // found only when the forced upload asks at HIGHEST, not at the default the TransportImpl
        // was built with.
        up.pending[TransportContext("c", Priority.HIGHEST)] = mutableListOf("e")
        val latch = CountDownLatch(2)
        d(1, ForcedSender(TransportImpl(TransportContext("c"))), latch)
        // A sender whose transport is not a TransportImpl logs once under TRuntime.ForcedSender
        // and still counts the latch down, which is why the count reaches 0.
        d(1, ForcedSender("x"), latch)
        assertEquals(listOf("e"), up.backend.received.last().second)
        assertEquals(0, latch.count)
        assertEquals(1, ShadowLog.getLogsForTag("TRuntime.ForcedSender").size)
    }

    @Test fun jobFinishesPaymentUnpaidMessagePosted() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        d(20, service, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(Shadows.shadowOf(service).getIsJobFinished())
        val billing = RazorpayDelegate()
        d(25, billing, "p")
        assertEquals(listOf("p"), billing.messages)
        assertFalse(billing.paid)
        val queue = MessageQueue(Handler(Looper.getMainLooper()))
        // The target is posted to the main looper, so got stays empty until the looper is idled.
        d(26, queue, MessageTarget { got.add(it) })
        assertTrue(got.isEmpty())
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(queue), got)
    }

    @Test fun userIdAndKeysWrittenOncePerChange() {
        val meta = UserMetadata("s", MetadataStore(app.filesDir))
        meta.userId.set("u1", true)
        x(meta, 0)
        // A value set with false is not written, so user-data still holds u1 after the second run.
        meta.userId.set("u2", false)
        x(meta, 0)
        val keys = KeysMap(meta, true)
        keys.keys.reference!!.entries["k"] = "v"
        keys.keys.set(keys.keys.reference, true)
        x(keys, 1)
        val files = listOf("user-data", "internal-keys", "keys").map { File(app.filesDir, "s/$it") }
        // Only two of the three files exist: one with the first user id and one with the marked
        // key.
        assertEquals(listOf("{\"userId\":\"u1\"}", "{\"k\":\"v\"}"), files.filter { it.exists() }.map { it.readText() })
    }

    @Test fun emojiMetadataLoadsOrFails() {
        val cb = object : FontMetadataLoader.Callback {
            override fun onLoaded(repo: EmojiMetadataRepo) { got.add((repo.metadata as ByteArray)[0]) }
            override fun onFailed(error: Throwable) { got.add(error.message) }
        }
        val font = File(app.filesDir, "f").apply { writeBytes(byteArrayOf(7)) }
        // Code 0 with a readable file loads the byte 7, code 1 fails with the provider's result,
        // and a missing file fails to open. Every loader has dropped its callback after running.
        for ((file, code) in listOf(font to 0, font to 1, File("none") to 0)) {
            assertNull(FontMetadataLoader(app, FontProvider(file, code), cb).also { x(it, 5) }.callback)
        }
        // A loader with no callback runs without adding anything to got.
        x(FontMetadataLoader(app, FontProvider(font), null), 5)
        assertEquals(listOf(7.toByte(), "fetchFonts result is not OK. (1)", "Unable to open file."), got)
    }

    @Test fun processPausesThenStops() {
        val owner = ProcessLifecycleOwner().apply { resumedCounter = 1; pauseSent = false }
        // With the resumed counter at 1 and then at 0, the two runs leave ON_PAUSE and then
        // ON_STOP in the registry.
        x(owner, 13)
        owner.resumedCounter = 0
        x(owner, 13)
        assertEquals(listOf(Event.ON_PAUSE, Event.ON_STOP), owner.registry.events)
    }

    @Test fun drawReportedOnceQueueStoredRequestTimesOut() {
        val activity = Robolectric.buildActivity(Drawn::class.java).setup().get()
        val reporter = DrawReporter(activity)
        x(reporter, 20)
        // The second run must not report again, so n stays 1.
        x(reporter, 20)
        val prefs = app.getSharedPreferences("q", 0)
        // Each element is written followed by the separator, giving "a,b," under key t.
        x(PersistedQueue(ArrayDeque(listOf("a", "b")), prefs, "t", ","), 22)
        val done = TaskCompletionSource<Void?>()
        x(ServiceRequest(Intent("send"), done), 23)
        assertEquals(listOf(1, "a,b,", true), listOf(activity.n, prefs.getString("t", null), done.task.isComplete))
    }

    @Test fun topicsSyncOnlyWhileActive() {
        val fm = FirebaseMessaging()
        val state = TaskState(null, fm, null)
        val entry = mapOf(SubscriptionKey(state) to 0).entries.first()
        // The entry's state has not started yet, so this run must not sync.
        x(entry, 26)
        state.started = true
        x(entry, 26)
        assertEquals(1, fm.syncs)
    }
}
