/*
 * Robolectric tests that build i0_2 with different targets and kind numbers, then check each
 * through the object it acts on. The helpers count close() calls, capture the message of an
 * expected RuntimeException, and wrap a Completer so the Result a kind resumes with can be read
 * synchronously. The upload test runs a local HttpServer whose paths answer with gzip JSON, a
 * redirect or an error. The camera shutdown test calls from a background thread while it idles the
 * main looper.
 */
package androidx.lifecycle

import android.content.BroadcastReceiver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.profileinstaller.ProfileInstallReceiver
import atomic.AtomicState
import camera.*
import capture.*
import com.google.android.gms.internal.mlkit_vision_face_bundled.xe
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors.directExecutor
import com.google.common.util.concurrent.SettableFuture
import com.google.crypto.tink.shaded.protobuf.d_2
import com.sun.net.httpserver.HttpServer
import core.*
import coroutines.Completer
import encoding.EncodeFailure
import inject.InstanceProvider
import json.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import payload.LogBatch
import provider.LifecycleCameraHolder
import requests.RequestTracker
import transport.BackendConfig
import video.*
import wrapper.ObjectRef
import java.io.File
import java.io.IOException
import java.net.*
import java.util.concurrent.*
import java.util.zip.*
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Counts close() calls so tests can tell once from never or twice.
 */
class Res : CloseableResource {
    var closed = 0

    override fun close() {
        closed++
    }
}

/**
 * assertThrows accepts any RuntimeException subclass, such as IllegalStateException; the returned
 * message may be null.
 */
fun fails(block: () -> Unit): String? = assertThrows(RuntimeException::class.java, block).message

/** How kind k resumes a waiting caller. */
fun resumed(k: Int, act: (i0_2) -> Unit): Result<Any?> {
    var result: Result<Any?>? = null
    // result!! throws NullPointerException unless act resumed the continuation before returning,
    // so only synchronous resumption passes.
    act(i0_2(Completer(Continuation(EmptyCoroutineContext) { result = it }), k))
    return result!!
}

@RunWith(RobolectricTestRunner::class)
class I0_2Test {
    @Test
    fun collectsSetContributions() {
        // Duplicates are expected to be kept, and null is expected to be rejected with this
        // message.
        val set = i0_2(21)
        set.a("x")
        set.a("x")
        assertEquals("Set contributions cannot be null", fails { set.a(null) })
        assertEquals(listOf("x", "x"), set.l_3)
    }

    @Test
    fun resumesSuspendedCaller() = runBlocking<Unit> {
        val future = SettableFuture.create<Any?>()
        // runBlocking has one thread, so this body runs only after the outer coroutine suspends
        // and registers the callback.
        launch { future.set("x") }
        assertEquals("x", suspendCancellableCoroutine { Futures.addCallback(future, i0_2(Completer(it), 6), directExecutor()) })
    }

    @Test
    fun resumeRules() {
        val t = Exception()
        val cancel = CancellationException()
        // Expected results: onSuccess(5) gives 5 for kind 6, 5L for kind 8 and null otherwise.
        // Kinds 5, 6 and 8 resume normally on a CancellationException, while 3, 4 and 7 rethrow
        // it. Any other exception passes through as the same instance.
        for (k in 3..8) {
            assertEquals(mapOf<Int, Any>(6 to 5, 8 to 5L)[k], resumed(k) { it.onSuccess(5) }.getOrThrow())
            assertEquals(if (k in listOf(5, 6, 8)) null else cancel, resumed(k) { it.onFailure(cancel) }.exceptionOrNull())
            assertSame(t, resumed(k) { it.onFailure(t) }.exceptionOrNull())
        }
    }

    @Test
    fun reportsProfileInstallResult() {
        val receiver = ProfileInstallReceiver()
        // setResultCode throws without a pending result, so one is attached first.
        receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val callback = i0_2(receiver, 0)
        callback.onResult(1, null)
        assertEquals(1, receiver.resultCode)
        callback.onResult(7, IOException("io"))
        assertEquals(7, receiver.resultCode)
        callback.onDiagnostic()
        // Types 3 and 6 are Log.DEBUG and Log.ERROR; only the failure carries its throwable.
        assertEquals(
            listOf("3 RESULT_INSTALL_SUCCESS null", "6 RESULT_IO_EXCEPTION io", "3 DIAGNOSTIC_PROFILE_IS_COMPRESSED null"),
            ShadowLog.getLogsForTag("ProfileInstaller").map { "${it.type} ${it.msg} ${it.throwable?.message}" }
        )
    }

    @Test
    fun postsLogBatch() {
        val seen = ArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records the api key header, which prints as null when absent, and the gunzipped body. A
        // body that is not gzip makes this handler throw before it records anything.
        server.createContext("/") { x ->
            seen += "${x.requestHeaders.getFirst("X-Goog-Api-Key")} " + GZIPInputStream(x.requestBody).reader().readText()
            when (x.requestURI.path) {
                "/ok" -> {
                    x.responseHeaders.add("Content-Encoding", "gzip")
                    x.sendResponseHeaders(200, 0)
                    // The delay is quoted, so the expected 1234 also checks that a quoted number
                    // is read.
                    GZIPOutputStream(x.responseBody).use { it.write("{\"nextRequestMillis\":\"1234\"}".toByteArray()) }
                }
                "/moved" -> {
                    x.responseHeaders.add("Location", "http://127.0.0.1/new")
                    x.sendResponseHeaders(302, -1)
                }
                else -> x.sendResponseHeaders(503, -1)
            }
            x.close()
        }
        server.start()
        // The null "absent" field never reaches the body because ignoreNullValues is true.
        val batchEncoder: ValueWriter = { b, w -> w.add("logRequest", (b as LogBatch).requests).add("absent", null) }
        val unitEncoder: ValueWriter = { u, w -> w.write((u as TimeUnit).name.lowercase()) }
        // The fallback throws for any class with neither an encoder nor a built-in case.
        val config = JsonConfig(
            mapOf(LogBatch::class.java to batchEncoder),
            mapOf(TimeUnit::class.java to unitEncoder),
            { o, _ -> throw EncodeFailure("No encoder for $o") },
            true
        )
        val upload = i0_2(BackendConfig(5000, JsonEncoder(config)), 0)
        val batch = LogBatch(listOf("a\"b", 1, true, null, TimeUnit.SECONDS))
        fun at(path: String) = URL("http://127.0.0.1:${server.address.port}$path")
        // Each result is expected to hold the status, the redirect target and the delay, which is
        // 0 when no body was parsed.
        assertEquals(d_2(200, null, 1234), upload.e(c1_2(at("/ok"), batch, "key", 0)))
        assertEquals(d_2(302, URL("http://127.0.0.1/new"), 0), upload.e(c1_2(at("/moved"), batch, null, 0)))
        assertEquals(d_2(503, null, 0), upload.e(c1_2(at("/busy"), batch, null, 0)))
        // A plain Any() reaches the fallback; the expected result is 400, and seen gets no fourth
        // entry.
        assertEquals(d_2(400, null, 0), upload.e(c1_2(at("/ok"), LogBatch(listOf(Any())), null, 0)))
        // JsonWriter escapes the quote in a"b, and TimeUnit.SECONDS goes through its value encoder
        // as "seconds".
        val json = "{\"logRequest\":[\"a\\\"b\",1,true,null,\"seconds\"]}"
        assertEquals(listOf("key $json", "null $json", "null $json"), seen)
        server.stop(0)
        // The socket binds a free port and closes at once, so nothing listens there and 500 is
        // expected.
        val closed = ServerSocket(0, 1, server.address.address).use { it.localPort }
        assertEquals(d_2(500, null, 0), upload.e(c1_2(URL("http://127.0.0.1:$closed/"), batch, null, 0)))
    }

    @Test
    fun freeBytesOfOutputFolder() {
        val dir = File("/tmp/rec")
        // The arguments are the total, free and available block counts; the expected bytes use the
        // 10 available blocks, not the 50 free.
        ShadowStatFs.registerStats(dir, 100, 50, 10)
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, i0_2(FileOutput(FileOutputSettings(File(dir, "a.mp4")))).g())
        // A file with no parent folder is expected to report Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, i0_2(FileOutput(FileOutputSettings(File("a.mp4")))).g())
        assertThrows(AssertionError::class.java) { i0_2(22, true).g() }
    }

    @Test
    fun providesRequestHolders() {
        val provider = i0_2(20, false)
        // get() is expected to fail before l() sets a delegate, and a second l() fails too.
        fails { provider.get() }
        i0_2.l(provider, i0_2(ObjectRef(getApplication()), 18))
        fails { i0_2.l(provider, InstanceProvider { 0 }) }
        val first = provider.get() as c1_2
        assertNotSame(first, provider.get())
        assertSame(getApplication(), first.l)
    }

    @Test
    fun untracksFinishedRequests() {
        val tracker = RequestTracker()
        val done = PendingRequest(false)
        val kept = PendingRequest(true)
        tracker.pending += listOf(done, kept)
        // Only the request built with false is expected to leave pending.
        i0_2(tracker, 0).h(done)
        i0_2(tracker, 0).h(kept)
        assertEquals(listOf(kept), tracker.pending)
    }

    @Test
    fun marksCreated() {
        val owner = i0_2(object : StateOwner {})
        val state = owner.l_3 as AtomicState
        owner.i()
        assertEquals(CreationState.CREATED, state.value)
        // Even starting from CREATING, i() is expected to throw yet leave the state at CREATED.
        state.value = CreationState.CREATING
        fails { owner.i() }
        assertEquals(CreationState.CREATED, state.value)
    }

    @Test
    fun addsLensFilters() {
        val filters = i0_2(28)
        filters.j(0)
        filters.j(1)
        // Comparing with a list also checks that the set keeps insertion order.
        assertEquals("The specified lens facing is invalid.", fails { filters.j(-1) })
        assertEquals(listOf(LensFilter(0), LensFilter(1)), (filters.l_3 as Set<*>).toList())
    }

    @Test
    fun shutsCameraProviderDown() {
        val holder = LifecycleCameraHolder()
        val camera = Res()
        val backend = Res()
        holder.cameraMap["owner"] = camera
        val pool = Executors.newSingleThreadExecutor()
        val runtime = CameraRuntime(pool, Handler(Looper.getMainLooper()))
        runtime.state = RuntimeState.INITIALIZED
        runtime.backend = backend
        val other = ListenerEntry("other")
        runtime.registry.listeners += listOf(ListenerEntry(holder), other)
        var retried = false
        // The shutdown is expected to remove this token's runnable before it is due.
        runtime.handler.postAtTime({ retried = true }, "retry_token", SystemClock.uptimeMillis() + 1000)
        holder.update(runtime, getApplication())
        // Off the main thread, the unbinding is posted there and awaited.
        val caller = Thread { i0_2(holder, 14).onFailure(Exception()) }
        val looper = shadowOf(Looper.getMainLooper())
        caller.start()
        // The caller blocks on work posted to the main looper, which runs only when idled here, so
        // idling stops once the caller ends.
        while (caller.isAlive) looper.idle()
        // Two seconds passes the retry's time, so retried stays false only if the runnable was
        // removed.
        looper.idleFor(2, TimeUnit.SECONDS)
        assertFalse(retried)
        // The expected end state: each resource is closed once, the runtime is SHUTDOWN, and the
        // holder is cleared and shares the runtime's shutdownFuture.
        assertEquals(listOf(1, 1), listOf(camera.closed, backend.closed))
        assertEquals(listOf(other), runtime.registry.listeners)
        assertEquals(RuntimeState.SHUTDOWN, runtime.state)
        assertTrue(pool.isShutdown && runtime.shutdownFuture.isDone)
        assertSame(runtime.shutdownFuture, holder.shutdownFuture)
        assertNull(holder.runtime ?: holder.context)
        assertTrue(holder.cameraMap.isEmpty())
        // A repeated shutdown is expected to reuse the existing shutdownFuture.
        holder.update(runtime, null)
        i0_2(holder, 14).onFailure(Exception())
        assertSame(runtime.shutdownFuture, holder.shutdownFuture)
        runtime.state = RuntimeState.INITIALIZING
        holder.update(runtime, null)
        assertEquals("CameraX could not be shutdown when it is initializing.", fails { i0_2(holder, 14).onFailure(Exception()) })
    }

    @Test
    fun finalizesRecording() {
        val recorder = VideoRecorder()
        var end: Pair<Int, Throwable?>? = null
        fun record() = RecordingState(File("a.mp4")) { code, e -> end = code to e }.also { recorder.activeRecording = it }
        record()
        // With a pending error set, onSuccess is expected to finish with that code and cause.
        recorder.pendingErrorCode = 2
        recorder.pendingError = IOException()
        i0_2(recorder, 17).onSuccess(null)
        assertEquals(2 to recorder.pendingError, end)
        val t = Exception()
        record()
        // Expected code 8 here, and 6 once an audio encoder exists, even though pendingErrorCode
        // is still 2.
        i0_2(recorder, 17).onFailure(t)
        assertEquals(8 to t, end)
        record()
        recorder.audioEncoder = android.media.MediaCodec.createEncoderByType("audio/mp4a-latm")
        i0_2(recorder, 17).onFailure(t)
        assertEquals(6 to t, end)
        end = null
        // An aborted recording is expected not to be finished at all.
        record().aborted = true
        i0_2(recorder, 17).onFailure(t)
        assertNull(end)
        recorder.activeRecording = null
        assertEquals("In-progress recording shouldn't be null", fails { i0_2(recorder, 17).onFailure(t) })
    }

    @Test
    fun endsEncoderSessionOnFailedConfiguration() {
        val encoder = Res()
        val session = xe(encoder)
        i0_2(session, 18).onFailure(Exception())
        // The encoder is expected to close once and the session's released future to be done.
        assertTrue(encoder.closed == 1 && session.released.isDone)
    }

    @Test
    fun closesResourceOnFailure() {
        val resource = Res()
        // Only onFailure is expected to close, so the count ends at one.
        i0_2(resource, 0).onSuccess(null)
        i0_2(resource, 0).onFailure(Exception())
        assertEquals(1, resource.closed)
    }
}
