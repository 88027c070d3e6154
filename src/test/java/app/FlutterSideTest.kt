/*
 * Robolectric tests that run dispatch runnables and the layout tracker straight on the test
 * thread, then check what lands in got, the layout source, the messenger or a task. Cleanup timing
 * depends on idling the main looper.
 */
package app

import app.dispatch.*
import app.tasks.DispatchRunnable
import channels.*
import io.flutter.embedding.engine.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import webview.*

@RunWith(RobolectricTestRunner::class)
class FlutterSideTest {
    private val got = ArrayList<Any?>()

    @Test
    fun layouts() {
        val cb = layoutcallback.LayoutCallback { got.add(it.displayFeatures) }
        val src = WindowLayoutSource()
        val tracker = ActivityLayoutTracker(src)
        val a = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val queued = ArrayList<Runnable>()
        val cb2 = layoutcallback.LayoutCallback { cb.accept(it) }
        tracker.addListener(a, { queued.add(it) }, cb)
        src.report(a, layout.LayoutInfo(listOf(1)))
        // The report only queued a delivery through cb's executor, and running it is what adds [1]
        // to got.
        queued[0].run()
        // cb2 forwards to cb, so anything this direct executor delivers to the new listener also
        // shows up in got.
        tracker.addListener(a, { it.run() }, cb2)
        tracker.removeListener(cb2)
        assertEquals(listOf(a), src.registered)
        tracker.removeListener(cb)
        tracker.addListener(RuntimeEnvironment.getApplication(), {}, cb)
        // got and src.registered are joined before comparing, and the expected list holds [1]
        // twice, then one empty list.
        assertEquals(listOf(listOf(1), listOf(1), listOf()), got + src.registered)
    }

    @Test
    fun removeWaitsForAnAddInProgress() {
        val tracker = ActivityLayoutTracker(WindowLayoutSource())
        // Holding the tracker's static lock on the test thread makes removeListener on the other
        // thread block.
        ActivityLayoutTracker.lock.lock()
        val t = kotlin.concurrent.thread { tracker.removeListener {} }
        t.join(200)
        // Still alive after 200 ms means removeListener was waiting on the lock rather than
        // finished.
        val waited = t.isAlive
        ActivityLayoutTracker.lock.unlock()
        t.join()
        assertTrue(waited)
    }

    @Test
    fun cleanup() {
        val m = io.flutter.plugin.common.BinaryMessenger()
        val im = InstanceManager(InstanceListener(app.messaging.BinaryMessengerHolder(m)))
        DispatchRunnable(im, 27).run()
        for (id in 7L..8L) {
            val ref = TrackedReference(im, im.referenceQueue)
            im.weakReferenceIds[ref] = id
            ref.enqueue()
            // Three seconds of idling covers the default clearInterval of 3000 ms, so each
            // identifier is sent before the next reference is enqueued.
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        }
        val codec = app.messaging.BinaryMessengerHolder.codec.value as Codec
        // Each identifier goes out as its own message, decoded as a one-element list.
        assertEquals(listOf(listOf(7L), listOf(8L)), m.sent.map { codec.decode(it.second) })
    }

    @Test
    fun repliesAndLogLevel() {
        DelegatingRunnable(3, replies.ReplyCallback { got.add(it) }, "a").run()
        DelegatingRunnable(4, MainThreadSink { got.add(it) }, "b").run()
        DispatchRunnable(ReplyImpl { got.add(it) }, 24).run()
        val r = object : plugin.ReplyHandler {
            override fun success(result: Any?) { got.add(logging.Logger.level) }
            override fun error(code: String, message: String?, details: Any?) { got.add(code) }
        }
        // true and false each reach success, which records Logger.level at that moment, giving 1
        // and then 2. A null flag ends in an error reply coded NullPointerException.
        for (flag in listOf(true, false, null)) DelegatingRunnable(99, flag, r).run()
        val m = io.flutter.plugin.common.BinaryMessenger()
        DispatchRunnable(PendingCall(m, "c", null, null), 2).run()
        assertEquals(listOf("a", "b", null, 1, 2, "NullPointerException"), got)
        val jni = FlutterJNI()
        DispatchRunnable(embedding.EngineHolder(FlutterEngine(jni)), 12).run()
        val q = io.flutter.plugin.platform.q_2()
        DispatchRunnable(q, 21).run()
        assertTrue(m.sent[0].first == "c" && jni.fontManagerPrefetched && q.flag == false)
    }

    @Test
    fun shutdownAndDelete() {
        // Runs one delegating runnable against a fresh completion source and reports whether its
        // task succeeded.
        val ok = { k: Int, t: Any? ->
            val s = com.google.android.gms.tasks.TaskCompletionSource<Any?>()
            DelegatingRunnable(k, t, s).run()
            s.task.isSuccessful
        }
        val p = plugin.PluginInstance()
        val cache = plugin.PluginInstance.cachedInstances
        apps.AppHandle.instances["a"] = apps.AppHandle("a")
        // p is put back into cachedInstances before each kind-27 run, yet only the first run
        // succeeds. Kind 28 succeeds twice for the registered handle "a" and fails for "b".
        val runs = List(2) { cache["p"] = p; ok(27, p) } + listOf("a", "a", "b").map { ok(28, it) }
        assertEquals(listOf(true, false, true, true, false, 1), runs + cache.size)
    }
}
