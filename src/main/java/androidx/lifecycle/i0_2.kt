/*
 * Packs many unrelated callbacks and helpers into one class, where the integer k picks the
 * behaviour and the single field l_3 holds the object that behaviour works on. Constructors fix k
 * and seed l_3, either with a value from the caller or with a fresh store, list or set. Later
 * calls cast l_3 to the type their kind expects, so each method works only on instances built with
 * a matching kind. onSuccess and onFailure send future outcomes to a completer, recorder, camera
 * holder or closeable. onResult logs profile install codes, and e posts a gzipped JSON batch over
 * HTTP and turns the reply into a d_2.
 */
package androidx.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log

import androidx.profileinstaller.ProfileInstallReceiver

import camera.CameraRuntime
import camera.CloseableResource
import camera.RuntimeState

import capture.CreationState
import capture.PendingRequest
import capture.StateOwner

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.o0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.ac
import com.google.android.gms.internal.mlkit_vision_face_bundled.da
import com.google.android.gms.internal.mlkit_vision_face_bundled.ie
import com.google.android.gms.internal.mlkit_vision_face_bundled.kb
import com.google.android.gms.internal.mlkit_vision_face_bundled.qe
import com.google.android.gms.internal.mlkit_vision_face_bundled.wb
import com.google.android.gms.internal.mlkit_vision_face_bundled.xe
import com.google.crypto.tink.shaded.protobuf.d_2

import concurrent.PendingResult

import core.LensFilter
import core.ListenerEntry
import core.WorkerExecutor

import coroutines.Completer
import coroutines.Resumer
import coroutines.TaskBlock

import atomic.AtomicState

import defaults.EmptyValues

import deps.Dependency

import encoding.EncodeFailure

import failures.InterruptedFailure

import futures.ImmediateResult
import futures.OutcomeCallback

import inject.InstanceProvider

import install.InstallCallback

import json.JsonConfig
import json.ObjectJsonWriter

import payload.LogBatch
import payload.LogResponse

import provider.LifecycleCameraHolder

import requests.RequestTracker

import state.StateStore

import supply.ValueSupplier

import tasks.TaskRunnable

import transport.BackendConfig

import video.FileOutput
import video.VideoRecorder

import wrapper.ObjectRef

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Implements four interfaces at once, but which of them is usable depends on k. Calling a method
 * whose kind does not match makes the cast of l_3 fail.
 */
class i0_2 : OutcomeCallback, InstallCallback, InstanceProvider, Dependency {
    /**
     * Fixed at construction. onSuccess, onFailure and get branch on it, and unlisted values fall
     * to their default branches.
     */
    @JvmField
    val k: Int

    /**
     * Its type depends on k: a Completer for kinds 3 to 8, a VideoRecorder for 17, a camera holder
     * for 14, an ArrayList for 21. Outside the constructors, only l in the companion reassigns it.
     */
    @JvmField
    var l_3: Any? = null

    /**
     * Kinds 13, 21 and 28 get a fresh container so that later calls can add to it at once. For
     * example, kind 21 starts an ArrayList with capacity 9 for a to append to, and kind 28 a
     * LinkedHashSet that j fills. Any other kind gets EmptyValues.EMPTY.
     */
    constructor(kind: Int) {
        k = kind
        l_3 = when (kind) {
            13 -> StateStore()
            21 -> ArrayList<Any?>(9)
            28 -> LinkedHashSet<Any?>()
            else -> EmptyValues.EMPTY
        }
    }

    /**
     * The caller must pass a target whose type matches what this kind's branches cast l_3 to.
     */
    constructor(target: Any?, kind: Int) {
        k = kind
        l_3 = target
    }

    /**
     * Kind 22 keeps the output options that g reads when it queries free storage.
     */
    constructor(options: FileOutput) {
        k = 22
        l_3 = options
    }

    constructor(owner: StateOwner) {
        k = 2
        l_3 = wb.c(CreationState.PENDING)
    }

    /**
     * Leaves l_3 null, which is the state l requires before it will install a provider for get to
     * use.
     */
    constructor(kind: Int, flag: Boolean) {
        k = kind
    }

    /**
     * Appends a non-null contribution to the ArrayList of a kind-21 instance. A null is never
     * added and goes to o0_2.r with the message instead.
     */
    fun a(o: Any?) {
        val contributions = l_3 as ArrayList<Any?>
        if (o != null) {
            contributions.add(o)
            return
        }
        o0_2.r("Set contributions cannot be null")
    }

    /**
     * Kinds 3 to 8 resume their Completer, and all but 6 and 8 resume with null. Kind 17 finalizes
     * the recording, while 14, 18 and unlisted kinds ignore success.
     */
    override fun onSuccess(result: Any?) {
        when (k) {
            3 -> Resumer.resume(null, l_3 as Completer)
            4 -> Resumer.resume(null, l_3 as Completer)
            5 -> Resumer.resume(null, l_3 as Completer)
            // Kind 6 passes the result through unchanged.
            6 -> Resumer.resume(result, l_3 as Completer)
            7 -> Resumer.resume(null, l_3 as Completer)
            // The result must be a non-null Int; it is widened so the completer gets a Long, so 42
            // arrives as 42L.
            8 -> Resumer.resume((result as Int).toLong(), l_3 as Completer)
            14 -> {}
            17 -> {
                kb.a("Recorder", "Encodings end successfully.")
                val recorder = l_3 as VideoRecorder
                // Uses the error code and error the recorder already has pending, so an error
                // stored earlier still shapes how the recording ends even though the encoders
                // ended successfully.
                recorder.finalizeRecording(recorder.pendingErrorCode, recorder.pendingError)
            }
            18 -> {}
            else -> {}
        }
    }

    override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes 9 and any unknown code log an empty message. The code reaches the receiver in l_3
     * whichever log level was used.
     */
    override fun onResult(code: Int, data: Any?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            // Only codes 6, 7 and 8 log at error level. Here data must be a Throwable or null, or
            // the cast fails.
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (l_3 as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Posts one gzipped JSON batch to the request's URL and answers with a d_2 of status code,
     * optional redirect URL and the delay parsed from the reply. The connect timeout is fixed at
     * 30000 ms, while the read timeout comes from the BackendConfig in l_3.
     */
    @Throws(IOException::class)
    fun e(request: c1_2): d_2 {
        val config = l_3 as BackendConfig
        val url = request.l as URL
        ac.a("CctTransportBackend", "Making request to: %s", url)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = config.readTimeout
        connection.doOutput = true
        // Redirects are not followed, so 301, 302 and 307 reach the Location handling at the end.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when request.n is a non-null String.
        val apiKey = request.n as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Only opening and writing the gzipped request body map failures to 500/400.
        try {
            // The inner use closes the gzip stream first, which writes its trailer, and only then
            // does the outer use close the connection stream.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoder = config.encoder
                    val batch = request.m as LogBatch
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val jsonConfig = encoder.config as JsonConfig
                    val jsonWriter = ObjectJsonWriter(
                        writer,
                        jsonConfig.encoders,
                        jsonConfig.valueEncoders,
                        jsonConfig.fallback,
                        jsonConfig.ignoreNullValues
                    )
                    jsonWriter.write(batch)
                    jsonWriter.finish()
                    // Without this flush, JSON still buffered in the BufferedWriter would never
                    // reach the gzip stream, because closing the gzip stream does not flush the
                    // writer.
                    jsonWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException subclass IOException, so they must be
            // caught before the broader clause below. Failing to reach the host counts as 500;
            // other write failures count as 400.
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return d_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return d_2(500, null, 0L)
        } catch (e: EncodeFailure) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return d_2(400, null, 0L)
        } catch (e: IOException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return d_2(400, null, 0L)
        }
        // Reading responseCode waits for the reply. Failures from here on are not caught and leave
        // e as IOException.
        val responseCode = connection.responseCode
        val statusLine = "Status Code: $responseCode"
        Log.i("TransportRuntime." + "CctTransportBackend", statusLine)
        val contentTypeLine = "Content-Type: " + connection.getHeaderField("Content-Type")
        Log.i("TransportRuntime." + "CctTransportBackend", contentTypeLine)
        val contentEncodingLine = "Content-Encoding: " + connection.getHeaderField("Content-Encoding")
        Log.i("TransportRuntime." + "CctTransportBackend", contentEncodingLine)
        // Trace: 200 parses the body for a delay, while 404 or 500 return their own code with zero
        // delay. 301, 302 or 307 skip to the Location header.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return d_2(responseCode, null, 0L)
            }
            connection.inputStream.use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use { body ->
                    val delay = LogResponse.parse(BufferedReader(InputStreamReader(body))).delayMillis
                    // Returning from inside the use blocks still closes both streams.
                    return d_2(responseCode, null, delay)
                }
            }
        }
        // Redirects are reported with their target location.
        val location = connection.getHeaderField("Location")
        // The redirect target goes back as a URL with zero delay, and following it is left to the
        // caller.
        return d_2(responseCode, URL(location), 0L)
    }

    // This call always ends in a NullPointerException.
    suspend fun f() {
        throw NullPointerException()
    }

    /**
     * Returns the free bytes on the filesystem that holds the output file's parent directory. A
     * RuntimeException while resolving or querying the path, such as a file with no parent, is
     * logged and answered with Long.MAX_VALUE, so a failed check reads as unlimited space instead
     * of stopping the caller.
     */
    fun g(): Long {
        val options = l_3 as FileOutput?
        try {
            // A non-FileOutput already fails the cast above, so only null reaches this check.
            // AssertionError is an Error, so the catch below does not swallow it.
            if (options !is FileOutput) {
                throw AssertionError("Unknown OutputOptions: $options")
            }
            val parentFile = options.settings.file.parentFile
            val path = parentFile.path
            return StatFs(path).availableBytes
        } catch (e: RuntimeException) {
            kb.l("OutputStorageImpl", "Fail to access the available bytes.", e)
            return Long.MAX_VALUE
        }
    }

    /**
     * Kind 20 forwards to the provider installed by l and throws IllegalStateException if none was
     * set. Every other kind builds a new c1_2 on each call from the Context inside the ObjectRef,
     * with two new WorkerExecutors, so nothing is cached.
     */
    override fun get(): Any? {
        when (k) {
            20 -> {
                val delegate: ValueSupplier? = l_3 as InstanceProvider?
                if (delegate == null) {
                    throw IllegalStateException()
                }
                return delegate.get()
            }
            else -> {
                val context = (l_3 as ObjectRef).value as Context
                val firstExecutor = WorkerExecutor(4)
                val secondExecutor = WorkerExecutor(3)
                return c1_2(context, firstExecutor, secondExecutor, 18)
            }
        }
    }

    /**
     * The pending list is removed from only when the request is not keepAlive. The removal locks
     * on the list itself, so other code touching it must lock the same list to be excluded.
     */
    fun h(request: PendingRequest) {
        if (!request.keepAlive) {
            val tracker = l_3 as RequestTracker
            synchronized(tracker.pending as ArrayList<Any?>) {
                (tracker.pending as ArrayList<Any?>).remove(request)
            }
        }
    }

    /**
     * getAndSet swaps in CREATED and reads the old value in one atomic step. An old value of
     * CREATING throws, and any other old value is simply overwritten.
     */
    fun i() {
        val state = l_3 as AtomicState
        val created = CreationState.CREATED
        if (AtomicState.UPDATER.getAndSet(state, created) == CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * The condition passed to da.f is false only for -1. Any other value is wrapped in a
     * LensFilter and added to the kind-28 set, which keeps insertion order.
     */
    fun j(i: Int) {
        da.f("The specified lens facing is invalid.", i != -1)
        (l_3 as LinkedHashSet<Any?>).add(LensFilter(i))
    }

    /**
     * Kinds 3, 4 and 7 fail their completer outright. Kinds 5, 6 and 8 treat a
     * CancellationException as a null completion, so a cancelled future resumes the caller instead
     * of failing it. Any unlisted kind closes l_3 as a CloseableResource.
     */
    override fun onFailure(t: Throwable) {
        when (k) {
            3 -> Resumer.fail(t, l_3 as Completer)
            4 -> Resumer.fail(t, l_3 as Completer)
            5 -> {
                val canceled = t is CancellationException
                val completer = l_3 as Completer
                if (canceled) {
                    Resumer.resume(null, completer)
                } else {
                    Resumer.fail(t, completer)
                }
            }
            6 -> {
                val canceled = t is CancellationException
                val completer = l_3 as Completer
                if (canceled) {
                    Resumer.resume(null, completer)
                } else {
                    Resumer.fail(t, completer)
                }
            }
            7 -> Resumer.fail(t, l_3 as Completer)
            8 -> {
                val canceled = t is CancellationException
                val completer = l_3 as Completer
                if (canceled) {
                    Resumer.resume(null, completer)
                } else {
                    Resumer.fail(t, completer)
                }
            }
            14 -> {
                val holder = l_3 as LifecycleCameraHolder
                val task = f0_2(holder, 10)
                // Run the task on the main thread and wait for it to finish.
                if (ie.b()) {
                    task.run()
                } else {
                    // The latch is handed to the posted runnable, and this thread blocks on it for
                    // at most 30000 ms. A timeout throws IllegalStateException, and an interrupt
                    // is rethrown as InterruptedFailure.
                    val latch = CountDownLatch(1)
                    da.f(
                        "Unable to post to main thread",
                        Handler(Looper.getMainLooper()).post(TaskRunnable(24, task, latch))
                    )
                    try {
                        if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                            throw IllegalStateException("Timeout to wait main thread execution")
                        }
                    } catch (e: InterruptedException) {
                        throw InterruptedFailure(e)
                    }
                }
                val runtime = holder.runtime as CameraRuntime?
                val future: PendingResult
                if (runtime != null) {
                    // Entries owned by this holder are dropped from the runtime's listener list
                    // before the runtime's state is touched.
                    val listeners = runtime.registry.listeners as CopyOnWriteArrayList<ListenerEntry>
                    listeners.removeAll { it.owner == holder }
                    val current = holder.runtime as CameraRuntime
                    // Shut the runtime down unless it is still initializing.
                    future = synchronized(current.lock) {
                        // Callbacks tagged retry_token are removed under the lock, before the
                        // state changes.
                        current.handler.removeCallbacksAndMessages("retry_token")
                        // Ordinal 0 goes straight to SHUTDOWN and yields ImmediateResult.NONE, and
                        // 1 throws. 2 and 3 switch to SHUTDOWN, release the executor and start a
                        // shutdown task. A higher ordinal returns the existing shutdownFuture
                        // unchanged.
                        val ordinal = current.state.ordinal
                        if (ordinal != 0) {
                            if (ordinal == 1) {
                                throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                            }
                            if (ordinal == 2 || ordinal == 3) {
                                current.state = RuntimeState.SHUTDOWN
                                CameraRuntime.releaseExecutor(current.executor)
                                current.shutdownFuture = qe.a(TaskBlock(current, 10))
                            }
                            current.shutdownFuture
                        } else {
                            current.state = RuntimeState.SHUTDOWN
                            ImmediateResult.NONE
                        }
                    }
                } else {
                    future = ImmediateResult.NONE
                }
                // Clearing the init future, storing the shutdown future and emptying both camera
                // collections under one lock means no thread holding that lock sees them half
                // reset.
                synchronized(holder.lock) {
                    holder.initFuture = null
                    holder.shutdownFuture = future
                    (holder.cameraMap as HashMap<*, *>).clear()
                    (holder.cameraSet as HashSet<*>).clear()
                }
                holder.update(null, null)
            }
            17 -> {
                val recorder = l_3 as VideoRecorder
                da.f("In-progress recording shouldn't be null", recorder.activeRecording != null)
                // An aborted recording is left alone. Otherwise the code passed is 8 without an
                // audio encoder and 6 with one, with t as the error.
                if (!recorder.activeRecording.aborted) {
                    kb.a("Recorder", "Encodings end with error: $t")
                    recorder.finalizeRecording(if (recorder.audioEncoder == null) 8 else 6, t)
                }
            }
            18 -> {
                kb.l("VideoEncoderSession", "VideoEncoder configuration failed.", t)
                (l_3 as xe).b()
            }
            else -> (l_3 as CloseableResource).close()
        }
    }

    companion object {
        /**
         * Installs a provider exactly once: if l_3 is already non-null, this throws
         * IllegalStateException, so kind 20's get never has its delegate replaced. If l_3 holds
         * some other type, the cast fails.
         */
        @JvmStatic
        fun l(holder: i0_2, provider: InstanceProvider) {
            if ((holder.l_3 as InstanceProvider?) != null) {
                throw IllegalStateException()
            }
            holder.l_3 = provider
        }
    }
}
