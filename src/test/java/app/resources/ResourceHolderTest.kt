/*
 * Exercises many helpers that share the ResourceHolder name. Each is built with a different
 * argument list and then driven in the role those arguments give it: HMAC parameters, AEAD keys
 * with ID prefixes, a parser registry, a store loader, emoji metadata, a message channel, a
 * fragment store, back-gesture routing, accessibility spans, action-mode wrapping, an upload
 * factory, engine logging, capture errors, a surface node and recorder audio. The lambdas given to
 * fake receive each call's method name and arguments. fails takes an expected message and a block,
 * and some tests check the returned throwable's type. Work posted to the main looper only runs
 * when idle() drains it.
 */
package app.resources

import actionmode.*
import aead.*
import android.graphics.*
import android.media.*
import android.os.*
import android.text.style.*
import android.util.*
import android.view.*
import backend.*
import bytes.*
import camera.*
import camerabase.*
import channels.*
import collection.*
import concurrent.*
import core.*
import datastore.*
import embedding.*
import emoji.*
import encoder.*
import events.*
import fontmeta.*
import fragments.*
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.view.*
import java.io.*
import java.security.InvalidAlgorithmParameterException
import java.util.concurrent.Executor
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import mac.*
import mac.HmacOption.*
import menu.*
import menuitems.*
import navigation.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import processing.*
import provision.*
import registry.*
import runtime.*
import sync.*
import video.*

@RunWith(RobolectricTestRunner::class)
class ResourceHolderTest {
    private val app = RuntimeEnvironment.getApplication()

    // Runs everything queued on the main looper; needed where results are posted there instead of
    // delivered on the calling thread.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun hmac(key: Int?, tag: Int?, hash: HmacOption?, variant: HmacOption? = NO_PREFIX) =
        ResourceHolder(key, tag, hash, variant, false).buildParameters()

    @Test
    fun hmacParameters() {
        // Valid sizes come back as HmacParams with the variant ahead of the hash, the reverse of
        // the argument order.
        assertEquals(HmacParams(32, 16, ONE_PREFIX, SHA256), hmac(32, 16, SHA256, ONE_PREFIX))
        // Keys must be at least 16 bytes, and the failure is an
        // InvalidAlgorithmParameterException.
        assertTrue(fails("Invalid key size in bytes 15; must be at least 16 bytes") { hmac(15, 16, SHA1) } is InvalidAlgorithmParameterException)
        fails("Invalid tag size in bytes 9; must be at least 10 bytes") { hmac(16, 9, SHA1) }
        // The largest tag allowed equals the hash's digest length, from 20 bytes for SHA1 to 64
        // for SHA512; one byte more fails with that limit in the message.
        mapOf(SHA1 to 20, SHA224 to 28, SHA256 to 32, SHA384 to 48, SHA512 to 64).forEach { (hash, max) ->
            fails("Invalid tag size in bytes ${max + 1}; can be at most $max bytes for $hash") { hmac(16, max + 1, hash) }
        }
        // A variant value in the hash slot is refused as an unknown hash type.
        fails("unknown hash type; must be SHA256, SHA384 or SHA512") { hmac(16, 16, NO_PREFIX) }
        fails("key size is not set") { hmac(null, 16, SHA1) }
    }

    @Test
    fun aeadKey() {
        val aes = KeyMaterial(ByteSequence.copyOf(ByteArray(16)))
        val mac = KeyMaterial(ByteSequence.copyOf(ByteArray(32)))
        fun key(variant: AeadVariant, id: Int?, aesKey: KeyMaterial = aes) =
            ResourceHolder(AeadParams(16, 32, variant), aesKey, mac, id, false).buildKey()!!
        val params = AeadParams(16, 32, AeadVariant.ONE_PREFIX)
        // ONE_PREFIX writes a marker byte 1 followed by the four ID bytes in big-endian order, so
        // 0x01020304 gives 1, 1, 2, 3, 4, and the ID is kept on the key.
        assertEquals(AeadKey(params, aes, mac, ByteSequence.copyOf(byteArrayOf(1, 1, 2, 3, 4)), 0x01020304), key(params.variant, 0x01020304))
        // ZERO_PREFIX starts with 0; 258 is 0x00000102, which gives 0, 0, 0, 1, 2.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 2), key(AeadVariant.ZERO_PREFIX, 258).outputPrefix.data)
        assertArrayEquals(byteArrayOf(), key(AeadVariant.NO_PREFIX, null).outputPrefix.data)
        // An ID must be given exactly when the variant has a prefix; either mismatch fails.
        fails("Cannot create key with ID requirement with parameters without ID requirement") { key(AeadVariant.NO_PREFIX, 7) }
        fails("Cannot create key without ID requirement with parameters with ID requirement") { key(AeadVariant.ONE_PREFIX, null) }
        // The 32-byte MAC material passed as the AES key conflicts with the 16-byte AES size in
        // the parameters.
        fails("AES key size mismatch") { key(AeadVariant.NO_PREFIX, null, mac) }
    }

    // The registry test relies on two instances with the same identifier being unequal.
    class Parser(override val objectIdentifier: Any) : KeyParser, ParametersParser

    @Test
    fun serializationRegistry() {
        // The registry is given this map, but registrations go into the builder's own maps and
        // leave it empty.
        val parsers = hashMapOf<ParserIndex, KeyParser>()
        val builder = ResourceHolder(SerializationRegistry(keyParsers = parsers))
        val parser = Parser("url")
        builder.registerKeyParser(parser)
        // Registering the same instance twice is accepted and keeps a single entry.
        builder.registerKeyParser(parser)
        builder.registerParametersParser(parser)
        // Key parsers are indexed by ProtoKeyForm and the identifier, parameter parsers by
        // ProtoParametersForm, so one object can appear in both maps.
        assertEquals(mapOf(ParserIndex(ProtoKeyForm::class.java, "url") to parser), builder.second)
        assertEquals(mapOf(ParserIndex(ProtoParametersForm::class.java, "url") to parser), builder.fourth)
        assertTrue(parsers.isEmpty())
        // A different instance under an existing index is refused, with the index in the message.
        fails("Attempt to register non-equal parser for already existing object of type: ParserIndex(type=interface registry.ProtoKeyForm, id=url)") { builder.registerKeyParser(Parser("url")) }
    }

    @Test
    fun storeLoadsOnce() {
        // store is created as a directory, so the first load cannot read it as a file.
        val file = File(createTempDirectory().toFile(), "store").apply { mkdir() }
        var pendingRuns = 0
        val store = StoreController(file)
        val result = CompletableResult()
        val loader = ResourceHolder(store, AsyncLock(), result, listOf(Runnable { pendingRuns++ }))
        // The failed read surfaces as an IOException and leaves the result uncompleted.
        assertTrue(fails(null) { runBlocking { loader.runSuspendable() } } is IOException)
        assertFalse(result.isDone())
        file.delete()
        // Replaced by a file holding S1, which the next run loads.
        file.writeText("S1")
        runBlocking { loader.runSuspendable() }
        file.writeText("S2")
        runBlocking { loader.runSuspendable() }
        // After the file changes to S2, a further run does not reload it, and the state stays S1.
        assertEquals(StoreState("S1"), store.stateHolder.state.value)
        // The runnable has run twice, matching the two runs that did not throw.
        assertEquals(2, pendingRuns)
    }

    @Test
    fun emojiMetadata() {
        val fb = Flatbuffer()
        // Each item is a table holding its first codepoint and a vector with its full codepoint
        // sequence.
        val items = listOf(intArrayOf(0x1F600), intArrayOf(0x263A, 0xFE0F), intArrayOf(0x1F44D, 0x1F3FB))
            .map { -fb.table(it[0], -fb.vector(*it)) }
        val emoji = ResourceHolder(Typeface.DEFAULT, CmapTable(fb.buffer, fb.table(-fb.vector(*items.toIntArray()))))
        // The char array gives each item two chars: surrogate pairs for the codepoints above
        // U+FFFF, and U+263A followed by a zero char because it fits in one.
        assertEquals("\uD83D\uDE00\u263A\u0000\uD83D\uDC4D", String(emoji.second as CharArray))
        // The metadata tree nests by codepoint, so the entry for the two-codepoint sequence sits
        // under 0x263A and then 0xFE0F.
        assertNotNull((emoji.third as MetadataNode).children[0x263A]!!.children[0xFE0F]!!.entry)
        // An item table with no codepoint vector makes construction fail.
        val bad = fb.table(-fb.vector(-fb.table(0x1F600)))
        fails("invalid metadata codepoint length") { ResourceHolder(Typeface.DEFAULT, CmapTable(fb.buffer, bad)) }
    }

    @Test
    fun messageChannel() {
        val messenger = FlutterEngine().messenger
        // The raw handler echoes every message, so dispatchRequest receives its own request back,
        // decoded.
        messenger.setHandler("chan") { message, reply -> reply.reply(message) }
        val channel = ResourceHolder(messenger, "chan", JsonCodec, null)
        var answer: Any? = null
        channel.dispatchRequest(mapOf("a" to 1)) { answer = it }
        assertEquals(mapOf("a" to 1), answer)
        // This messenger records the third argument of its send; when dispatchRequest gets a null
        // callback, the recorded value is null too.
        val recorder = fake<channels.Messenger> { _, a -> a[2].also { answer = it } }
        ResourceHolder(recorder, "chan", JsonCodec, null).dispatchRequest("x", null)
        assertNull(answer)
        // setCallback replaces the echo handler on the same channel with one that decodes messages
        // and replies through the codec.
        channel.setCallback { message, reply -> reply.reply("echo:$message") }
        messenger.send("chan", JsonCodec.encode("q")) { answer = JsonCodec.decode(it) }
        assertEquals("echo:q", answer)
        val queued = ArrayList<Runnable>()
        // With a queue supplied, incoming messages are handed to it as Runnables, and the reply
        // arrives only when the queued Runnable runs; this holder also registers on chan,
        // replacing the earlier callback.
        ResourceHolder(messenger, "chan", JsonCodec, fake<HandlerQueue> { _, a -> queued.add(a[0] as Runnable) }).setCallback { message, reply -> reply.reply(message) }
        messenger.send("chan", JsonCodec.encode("s")) { answer = JsonCodec.decode(it) }
        queued.single().run()
        assertEquals("s", answer)
        // Clearing the callback through the first holder unregisters the channel's handler, so the
        // next send gets a null reply.
        channel.setCallback(null)
        messenger.send("chan", JsonCodec.encode("t")) { answer = it }
        assertNull(answer)
    }

    @Test
    fun fragmentStore() {
        val store = ResourceHolder(20)
        val fragment = FragmentNode("w1", tag = "t")
        val child = FragmentNode("c1")
        val holder = FragmentStateHolder(fragment)
        store.addFragment(fragment)
        // Adding the same fragment twice fails with a message that names its who.
        fails("Fragment already added: FragmentNode{w1}") { store.addFragment(fragment) }
        assertEquals(listOf(fragment), store.getAddedFragments())
        assertTrue(fragment.added)
        // c1 is active only in w1's child manager, yet the lookup below finds it, so searches by
        // who descend into child managers.
        fragment.childFragmentManager.activeStore.makeActive(FragmentStateHolder(child))
        store.makeActive(holder)
        // A second holder for an already active fragment is ignored: the active list still holds
        // the first holder.
        store.makeActive(FragmentStateHolder(fragment))
        assertEquals(listOf(fragment, child, fragment, null),
            listOf(store.findFragmentByWho("w1"), store.findFragmentByWho("c1"), store.findFragmentByTag("t"), store.findFragmentByTag("w1")))
        assertEquals(listOf(holder), store.getActiveFragments())
        store.makeInactive(holder)
        // Deactivating leaves a null slot in the slot list, while the active list drops the
        // holder.
        assertEquals(listOf(null), store.getFragmentsOrNulls())
        assertEquals(listOf<Any>(), store.getActiveFragments())
        val retained = FragmentStateHolder(FragmentNode("r", true))
        val managed = FragmentController().activeStore
        (managed.fourth as RetainedRegistry).retained.add(retained.fragment)
        managed.makeActive(retained)
        // For a fragment in the manager's retained registry, going inactive also removes it from
        // the retained set.
        managed.makeInactive(retained)
        assertEquals(listOf(listOf<Any>(), setOf<Any>()), listOf(managed.getActiveFragments(), (managed.fourth as RetainedRegistry).retained))
        val bundle = Bundle()
        // putBundle returns the bundle stored before under the key, null the first time.
        assertNull(store.putBundle("k", bundle))
        assertSame(bundle, store.putBundle("k", null))
    }

    @Test
    fun backNavigation() {
        val engine = FlutterEngine()
        var call: Any? = null
        // Replaces the Flutter side of the back-gesture channel with a handler that records the
        // decoded call.
        engine.messenger.setHandler("flutter/backgesture") { message, _ -> call = JsonCodec.decode(message) }
        val dispatcher = BackDispatcher()
        val events = ArrayList<Any>()
        dispatcher.events.observers.add { events.add(it) }
        val back = ResourceHolder(LinkedHashSet<Any?>(), null, dispatcher, null)
        val flutter = BackHandler(0, FlutterHostFragment("f", FragmentDelegate(engine)))
        back.addHandler(flutter)
        // The repeated add registers the handler with the dispatcher only once, as the size check
        // below shows.
        back.addHandler(flutter)
        val input = fake<BackInput>()
        back.addInput(input, 0)
        // Priority 0 is accepted; 2 is rejected as unsupported.
        fails("Unsupported priority value: 2") { back.addInput(input, 2) }
        assertEquals(1, dispatcher.handlers.size)
        assertEquals(mapOf(input to 0), dispatcher.inputs)
        val event = BackEventData(1.5f, 2.5f, 0.5f, 1)
        back.handleBackGesture(flutter, event)
        // Two gesture starts on the same handler produce one startBackGesture message and one
        // StartedEvent.
        back.handleBackGesture(flutter, event)
        // Float values are sent as doubles, and the touch point becomes a two-element list.
        val args = mapOf("touchOffset" to listOf(1.5, 2.5), "progress" to 0.5, "swipeEdge" to 1)
        assertEquals(mapOf("method" to "startBackGesture", "args" to args), call)
        assertSame(event, (events.single() as StartedEvent).event)
        val manager = FragmentController()
        var ran = false
        // The queued operation records whether back had not yet started at the moment it runs.
        manager.enqueue({ ran = !manager.backStarted }, false)
        back.addHandler(BackHandler(2, manager))
        // Resetting the dispatcher state lets a new gesture start, now with the priority-2 manager
        // handler present.
        dispatcher.state = 0
        back.handleBackGesture(flutter, event)
        manager.executePending()
        // The queued operation ran before back started, and the manager still ends with
        // backStarted set.
        assertTrue(ran && manager.backStarted)
    }

    @Test
    fun accessibilityText() {
        val attributes = listOf(n_2(0, 5, AttributeKind.SPELLOUT), l_2(6, 11, "fr-FR"))
        val text = ResourceHolder(attributes, "Hello world", "en-US", "https://example.com").toSpannableString()!!
        // Spans come back in this order: the verbatim TtsSpan on 0-5, the fr-FR locale on 6-11,
        // then the URL and the en-US locale across all 11 characters.
        assertEquals(listOf("0-5 android.type.verbatim", "6-11 fr-FR", "0-11 https://example.com", "0-11 en-US"),
            text.getSpans(0, 11, Any::class.java).map {
                "${text.getSpanStart(it)}-${text.getSpanEnd(it)} " +
                    when (it) { is TtsSpan -> it.type; is URLSpan -> it.url; else -> (it as LocaleSpan).locale!!.toLanguageTag() }
            })
        // Without text the result is null.
        assertNull(ResourceHolder(null, null, "en", "x").toSpannableString())
        // Empty locale and URL strings add no spans.
        assertEquals(0, ResourceHolder(null, "t", "", "").toSpannableString()!!.getSpans(0, 1, Any::class.java).size)
    }

    @Test
    fun actionModeWrapping() {
        val seen = ArrayList<Any?>()
        val mode = fake<CompatActionMode>()
        val menu = fake<CompatMenu>()
        // The callback records every argument it gets, so seen lists them in call order across
        // both creates and the click.
        val callback = fake<ActionMode.Callback> { _, a -> seen.addAll(a); true }
        val wrapping = ResourceHolder(SimpleMap(), callback, app, ArrayList<ActionModeWrapper?>())
        assertTrue(wrapping.onCreateActionMode(mode, menu))
        wrapping.onCreateActionMode(mode, menu)
        assertTrue(wrapping.onActionItemClicked(mode, fake<CompatMenuItem>()))
        assertSame(mode, (seen[0] as ActionModeWrapper).compatMode)
        assertTrue(seen[1] is MenuWrapper && seen[5] is MenuItemWrapper)
        // Indices 0-1 come from the first create, 2-3 from the second and 4-5 from the click; the
        // mode and menu wrappers are the same objects each time.
        assertEquals(listOf(seen[0], seen[1], seen[0]), listOf(seen[2], seen[3], seen[4]))
        // A different compat mode gets a new wrapper.
        assertNotSame(seen[0], wrapping.getActionMode(fake()))
    }

    @Test
    fun uploadFactory() {
        lateinit var backend: Backend
        // The backend returns itself, so it can be checked by identity.
        backend = Backend { backend }
        val factory = ResourceHolder(Source { fake<Executor>() }, Source { fake<EventStore>() }, backend, Source { fake<EventStore>() }, false)
        val (a, b) = List(2) { factory.get() as ResourceHolder }
        assertSame(backend, a.third)
        // Each get asks the sources again, so the executor and both stores are new objects each
        // time, while the backend is shared.
        assertTrue(a.first !== b.first && a.second !== b.second && a.fourth !== b.fourth)
    }

    @Test
    fun engineLoaderAndDetach() {
        val loader = ResourceHolder(0)
        // Before the diagnostics field is set, logDebug writes nothing.
        loader.logDebug("a %d %.2f", 1234, 2.5)
        loader.fourth = Diagnostics
        loader.logDebug("b %d %.2f", 1234, 2.5)
        // Once it is set, the format arguments are applied and the line is logged under the
        // FlutterJNI tag.
        assertEquals(listOf("b 1234 2.50"), ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
        // The native library resolves to app_lib/libflutter.so under the app's data directory.
        assertEquals(File(app.dataDir, "app_lib/libflutter.so"), loader.getNativeLibraryFile(app))
        val completer = Completer()
        // Detaching completes the completer with a null value.
        ResourceHolder(completer, null, null, null, false).onDetach()
        assertTrue(completer.isDone && completer.get() == null)
    }

    @Test
    fun imageCaptureError() {
        val messages = ArrayList<String>()
        val errors = ArrayList<Throwable>()
        val host = CaptureHost(Handler(Looper.getMainLooper()))
        // The listener answers getHost with a host bound to the main looper and records the first
        // argument of any other call as a message.
        val listener = fake<CaptureListener> { name, a -> if (name == "getHost") host else messages.add(a[0] as String) }
        val reporter = ResourceHolder(null, null, CaptureResultCallback { errors.add(it) }, listener)
        val exceptions = List(6) { CaptureException(it, null, null) }
        // Exceptions with codes 0 to 5 reach the result callback in order, without waiting for the
        // looper.
        exceptions.forEach(reporter::onImageCaptureError)
        assertEquals(exceptions, errors)
        // Messages are posted to the main looper, so they appear only after it is drained.
        idle()
        assertEquals("Image capture failed due to the camera being closed.", messages[3])
        assertEquals("An unknown error has occurred while attempting to take a picture. Check the logs for more details.", messages[5])
        // Six codes produce five distinct messages, so two of the codes share one.
        assertEquals(5, messages.toSet().size)
    }

    @Test
    fun surfaceNode() {
        val camera = fake<CameraHandle>()
        val calls = ArrayList<Pair<String, Any?>>()
        val node = ResourceHolder(camera, fake<SurfaceProcessor> { name, a -> calls.add(Pair(name, a.firstOrNull())) }, "node")
        // A 1920x1080 input rotated by 90 degrees with a full-frame crop.
        val input = SurfaceEdge(1, 34, StreamConfig(Size(1920, 1080)), Matrix(), true, Rect(0, 0, 1920, 1080), 90, 0, false)
        val config = OutputConfig(1, 34, Size(1080, 1920), Rect(0, 0, 1920, 1080), 90, true)
        val wrongCrop = listOf(config, OutputConfig(1, 34, Size(1920, 1080), Rect(0, 0, 1920, 1080), 90, false))
        // A request that includes the second output is rejected with IllegalArgumentException
        // before the processor is called or a close listener is attached.
        assertTrue(fails(null) { node.processSurfaces(TransformRequest(input, wrongCrop)) } is IllegalArgumentException)
        assertTrue(calls.isEmpty() && input.closeListeners.isEmpty())
        // With one valid output, the rotation is applied to the edge: its crop becomes 1080x1920
        // and its own rotation becomes 0.
        val outputs = node.processSurfaces(TransformRequest(input, listOf(config)))
        val edge = outputs.getValue(config)
        assertEquals("1080x1920 Rect(0, 0 - 1080, 1920) 0 -1 true false true",
            with(edge) { "${streamConfig.resolution} $cropRect $rotationDegrees $targetRotation $mirrored $hasCameraTransform $linked" })
        // The edge transform keeps the origin and maps 1920,0 to 0,1920, a quarter turn of the
        // input frame.
        val points = floatArrayOf(0f, 0f, 1920f, 0f).also { edge.transform.mapPoints(it) }
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1920f), points, 0.01f)
        // So far only the input has been handed to the processor.
        assertEquals("provideInput", calls.single().first)
        // Providing a surface posts the output to the processor, so the looper is drained before
        // the output is read.
        edge.surface.provide(Surface())
        idle()
        val output = calls.last().second as SurfaceOutput
        assertEquals(OutputTransform(Size(1920, 1080), Rect(0, 0, 1920, 1080), camera, 90, true), output.transform)
        // An output edge cannot be linked a second time.
        fails("Consumer can only be linked once.") { node.linkOutputEdge(input, outputs.entries.single()) }
        node.release()
        // Release reaches the processor and closes the edge.
        assertEquals("release", calls.last().first)
        fails("Edge is already closed.") { edge.checkOpen() }
    }

    @Test
    fun recorderAudio() {
        val recorder = VideoRecorder()
        val file = File(createTempDirectory().toFile(), "out.mp4")
        val recording = RecordingState(file) { _, _ -> }
        val errors = ArrayList<Throwable>()
        val audio = ResourceHolder(recorder, null, ErrorConsumer { errors.add(it) }, recording)
        // The recorder is driven through its public fields, which set the formats, the keyframe,
        // the stopping flag and the audio state.
        audio.setSurfaceHandle(EncoderOutputConfig(MediaFormat.createVideoFormat("video/avc", 16, 16)))
        recorder.audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)
        val samples = List(5) { data(10) }
        // The first sample arrives before any video keyframe.
        audio.onAudioData(samples[0])
        recorder.videoKeyframe = data(100)
        audio.onAudioData(samples[1])
        audio.onAudioData(samples[2])
        // The expected 130 bytes equal the 100-byte keyframe plus three 10-byte samples, the early
        // one included.
        assertEquals(130, file.length())
        recorder.stopping = true
        audio.onAudioData(samples[3])
        // While the recorder is stopping, the sample is not queued.
        assertTrue(recorder.audioBuffer.isEmpty())
        recorder.audioState = AudioState.DISABLED
        // Audio data that arrives after audio is disabled is an error.
        fails("Audio is not enabled but audio encoded data is being produced.") { audio.onAudioData(samples[4]) }
        // Every sample ends up closed, whatever path it took.
        assertTrue(samples.all(EncodedData::closed))
        val failure = EncodeFailure("f", null)
        audio.onRecordingStarted(failure)
        recorder.pendingError = IOException()
        audio.onRecordingStarted(failure)
        // Across the two starts, the failure reaches the error consumer only once.
        assertEquals(listOf(failure), errors)
    }
}
