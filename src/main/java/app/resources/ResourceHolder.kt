/*
 * Bundles many unrelated jobs behind four untyped slots, `first` to `fourth`, and each constructor
 * decides what those slots hold. Each method casts the slots to the types it expects, so it only
 * works on an instance built by the matching constructor. The jobs include an emoji metadata index
 * read from a flatbuffer table, maps of key and parameter parsers, a named message channel, an
 * active and added fragment store, back-gesture dispatch, a surface processor node, action-mode
 * wrapping, encoder callbacks for a video recorder, and validated HMAC and AEAD builders. Some
 * jobs share state: `processSurfaces` fills `fourth` with an `OutputMap`, then calls
 * `linkOutputEdge` for each entry, and `runSuspendable` guards `dispatchCapture` with a lock and a
 * completion flag.
 */
package app.resources

import actionmode.ActionModeWrapper
import actionmode.CompatActionMode
import activity.BackEventWrapper
import aead.AeadKey
import aead.AeadParams
import aead.AeadVariant
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.window.BackEvent
import backend.Backend
import bytes.ByteSequence
import callbacks.CallbackAdapter
import camera.CameraRunnable
import camera.CameraTask
import camera.CaptureListener
import camera.CaptureResultCallback
import camera.EncoderOutputConfig
import camera.ResultReporter
import camerabase.CameraHandle
import camerabase.HandlerQueue
import camerabase.ScopeOwner
import channels.Codec
import channels.MessageHandler
import channels.Messenger
import channels.ReplyAdapter
import channels.ReplyCallback
import collection.SimpleMap
import com.google.android.gms.internal.mlkit_vision_face_bundled.da
import com.google.android.gms.internal.mlkit_vision_face_bundled.ie
import com.google.android.gms.internal.mlkit_vision_face_bundled.kb
import com.google.android.gms.internal.mlkit_vision_face_bundled.oe
import com.google.common.util.concurrent.Futures
import concurrent.Completer
import core.CaptureException
import core.KeyMaterial
import core.OutputTransform
import datastore.ReadTask
import datastore.StoreController
import datastore.StoreState
import di.Factory
import embedding.FlutterHostFragment
import embedding.OutputMap
import emoji.EmojiEntry
import emoji.MetadataNode
import encoder.BufferCopy
import encoder.EncodeFailure
import encoder.EncodedData
import encoder.EncoderListener
import events.EventStore
import flow.EventListener
import fontmeta.CmapTable
import fragments.BackStartOperation
import fragments.FragmentController
import fragments.FragmentNode
import fragments.FragmentStateHolder
import fragments.FragmentTask
import fragments.RetainedRegistry
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.l_2
import io.flutter.view.n_2
import java.io.File
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executor
import javax.crypto.Cipher
import loader.LibraryHelper
import mac.HmacOption
import mac.HmacParams
import menu.CompatMenu
import menu.MenuItemWrapper
import menu.MenuWrapper
import menuitems.CompatMenuItem
import navigation.BackDispatcher
import navigation.BackEventData
import navigation.BackHandler
import navigation.BackInput
import navigation.StartedEvent
import processing.SurfaceEdge
import processing.SurfaceLinkTask
import processing.SurfaceProcessor
import processing.TransformRequest
import provision.Source
import registry.KeyParser
import registry.ParametersParser
import registry.ParserIndex
import registry.ProtoKeyForm
import registry.ProtoParametersForm
import registry.SerializationRegistry
import runtime.CompletableResult
import runtime.Diagnostics
import scope.ScopeSettings
import scope.ScopeState
import sync.AsyncLock
import systemchannels.BackEventArgs
import transform.MatrixUtils
import video.AudioState
import video.EdgeTask
import video.ErrorConsumer
import video.RecordingState
import video.VideoRecorder

/**
 * Serves as both an `EncoderListener` and a `Factory`, and its methods have no type checks of
 * their own. Calling a method on an instance whose slots hold other types fails at the cast with a
 * `ClassCastException`.
 */
class ResourceHolder() : EncoderListener, Factory {
    /**
     * The four slots start as null, and only a constructor or a caller assigns them, so their
     * meaning depends entirely on how the instance was built.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null

    /**
     * The parameters arrive in the order fourth, first, second, third, so callers must pass values
     * in that order and not in slot order.
     */
    constructor(fourthValue: Any?, firstValue: Any?, secondValue: Any?, thirdValue: Any?) : this() {
        this.fourth = fourthValue
        this.first = firstValue
        this.second = secondValue
        this.third = thirdValue
    }

    /**
     * Stores the four values in slot order, and `get()` builds its results through this
     * constructor.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, flag: Boolean) : this() {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Builds the emoji index: `first` keeps the table, `fourth` the typeface, `second` a char
     * array of codepoints and `third` the root `MetadataNode`.
     */
    constructor(typeface: Typeface, table: CmapTable) : this() {
        fourth = typeface
        first = table
        third = MetadataNode(1024)
        // Length of the metadata list vector, read straight from the flatbuffer
        val listOffset = table.offsetOf(6)
        // `offsetOf` returns 0 when the field is absent, which gives a count of 0. Otherwise
        // position plus offset locates a relative pointer to the vector, and the int at the
        // vector's start is its length.
        val charCount: Int
        if (listOffset != 0) {
            val listRef = listOffset + table.position
            val listStart = (table.buffer as ByteBuffer).getInt(listRef) + listRef
            charCount = (table.buffer as ByteBuffer).getInt(listStart)
        } else {
            charCount = 0
        }
        second = CharArray(charCount * 2)
        // Reads the same field 6 vector length again, so `entryCount` always equals the
        // `charCount` used to size the array above.
        val countOffset = table.offsetOf(6)
        val entryCount: Int
        if (countOffset != 0) {
            val countRef = countOffset + table.position
            val countStart = (table.buffer as ByteBuffer).getInt(countRef) + countRef
            entryCount = (table.buffer as ByteBuffer).getInt(countStart)
        } else {
            entryCount = 0
        }
        for (i in 0 until entryCount) {
            val seg1 = EmojiEntry(this@ResourceHolder, i)
            // Field 4 of the entry's metadata item holds the codepoint as an int, and the value
            // falls back to 0 when the field is absent.
            val idItem = seg1.metadataItem()
            val idOffset = idItem.offsetOf(4)
            Character.toChars(
                if (idOffset != 0) (idItem.buffer as ByteBuffer).getInt(idOffset + idItem.position) else 0,
                second as CharArray,
                i * 2
            )
            // Field 16 is a vector, and its length is taken as the codepoint length of this entry.
            val lengthItem = seg1.metadataItem()
            val lengthOffset = lengthItem.offsetOf(16)
            val codepointLength: Int
            if (lengthOffset != 0) {
                val lengthRef = lengthOffset + lengthItem.position
                val lengthStart = (lengthItem.buffer as ByteBuffer).getInt(lengthRef) + lengthRef
                codepointLength = (lengthItem.buffer as ByteBuffer).getInt(lengthStart)
            } else {
                codepointLength = 0
            }
            da.a("invalid metadata codepoint length", codepointLength > 0)

            val segments = third as MetadataNode
            // Reads the same field 16 length a third time so that it can be passed to `put` below.
            val sizeItem = seg1.metadataItem()
            val sizeOffset = sizeItem.offsetOf(16)
            val n: Int
            if (sizeOffset != 0) {
                val sizeRef = sizeOffset + sizeItem.position
                val sizeStart = (sizeItem.buffer as ByteBuffer).getInt(sizeRef) + sizeRef
                n = (sizeItem.buffer as ByteBuffer).getInt(sizeStart)
            } else {
                n = 0
            }
            // Passes the index of the last element, n - 1. For example, an entry whose field 16
            // holds 2 values is passed 0 and 1.
            segments.put(seg1, 0, n - 1)
        }
    }

    /**
     * Kind 6 fills all four slots with empty `HashMap`s. Kind 20 puts a list in `first` and maps
     * in `second` and `third`, and leaves `fourth` null. Any other kind puts a `HashSet` in
     * `first` and two `LibraryHelper`s in `second` and `third`.
     */
    constructor(kind: Int) : this() {
        when (kind) {
            6 -> {
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
                third = HashMap<Any?, Any?>()
                fourth = HashMap<Any?, Any?>()
            }

            20 -> {
                first = ArrayList<Any?>()
                second = HashMap<Any?, Any?>()
                third = HashMap<Any?, Any?>()
            }

            else -> {
                val helper = LibraryHelper(4)
                val helper2 = LibraryHelper(3)
                first = HashSet<Any?>()
                second = helper
                third = helper2
            }
        }
    }

    /**
     * Copies each of the registry's four maps into a new `HashMap`, so the register methods below
     * add entries here without changing the registry's own maps.
     */
    constructor(registry: SerializationRegistry) : this() {
        first = HashMap(registry.keySerializers)
        second = HashMap(registry.keyParsers)
        third = HashMap(registry.parametersSerializers)
        fourth = HashMap(registry.parametersParsers)
    }

    /**
     * Holds a named channel: `first` is the channel name, `second` the messenger, `third` the
     * codec and `fourth` an optional handler queue.
     */
    constructor(messenger: Messenger, name: String, codec: Codec, queue: HandlerQueue?) : this() {
        second = messenger
        first = name
        third = codec
        fourth = queue
    }

    constructor(owner: ScopeOwner, settings: ScopeSettings, state: ScopeState, listener: EventListener) : this() {
        first = owner
        second = settings
        third = state
        fourth = listener
    }

    /**
     * `fourth` stays null here until `processSurfaces` fills it with an `OutputMap`.
     */
    constructor(cameraHandle: CameraHandle, processor: SurfaceProcessor, name: String) : this() {
        third = cameraHandle
        second = processor
        first = name
    }

    constructor(cipher: Cipher) : this() {
        first = null
        second = cipher
        third = null
        fourth = null
    }

    /**
     * Keys the parser by the `ProtoKeyForm` class together with its object identifier. Registering
     * an equal parser a second time does nothing, and registering a non-equal parser for an
     * existing index throws.
     */
    @Throws(GeneralSecurityException::class)
    fun registerKeyParser(parser: KeyParser) {
        val index = ParserIndex(ProtoKeyForm::class.java, parser.objectIdentifier)
        if ((second as HashMap<Any?, Any?>).containsKey(index)) {
            val baseParser = (second as HashMap<Any?, Any?>).get(index) as KeyParser
            if (baseParser != parser || parser != baseParser) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal parser for already existing object of type: $index"
                )
            }
        } else {
            (second as HashMap<Any?, Any?>).put(index, parser)
        }
    }

    /**
     * Does the same as `registerKeyParser`, but stores parameter parsers in `fourth` under the
     * `ProtoParametersForm` class.
     */
    @Throws(GeneralSecurityException::class)
    fun registerParametersParser(parser: ParametersParser) {
        val index = ParserIndex(ProtoParametersForm::class.java, parser.objectIdentifier)
        if ((fourth as HashMap<Any?, Any?>).containsKey(index)) {
            val baseParser = (fourth as HashMap<Any?, Any?>).get(index) as ParametersParser
            if (baseParser != parser || parser != baseParser) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal parser for already existing object of type: $index"
                )
            }
        } else {
            (fourth as HashMap<Any?, Any?>).put(index, parser)
        }
    }

    /**
     * Releases the processor in `second` first, then passes a `FragmentTask` built on this holder
     * with code 5 to `ie.c`.
     */
    fun release() {
        (second as SurfaceProcessor).release()
        ie.c(FragmentTask(this, 5))
    }

    /**
     * Uses double-checked completion. The unlocked check skips the lock once the work is done, and
     * the second check under the lock makes concurrent callers run `dispatchCapture` at most once.
     * If `dispatchCapture` throws, `second` is not completed, the lock is still released in
     * `finally`, and a later call tries again.
     */
    suspend fun runSuspendable() {
        if ((second as CompletableResult).isDone()) {
            return
        }
        val lock = first as AsyncLock
        lock.acquire()
        try {
            if (!(second as CompletableResult).isDone()) {
                dispatchCapture()
                (second as CompletableResult).complete(Unit)
            }
        } finally {
            lock.release(null)
        }
    }

    /**
     * Encodes the message with the codec in `third` and sends it on the channel named `first`. A
     * `ReplyAdapter` is attached only when a callback is given, so a null callback sends the
     * message with no reply handling.
     */
    fun dispatchRequest(message: Any?, callback: ReplyCallback?) {
        (second as Messenger).send(
            first as String,
            (third as Codec).encode(message),
            if (callback == null) null else ReplyAdapter(0, this, callback)
        )
    }

    /**
     * A null handler is passed on as null, which clears the channel's handler. When `fourth` holds
     * a queue, the handler is registered on that queue.
     */
    fun setCallback(handler: MessageHandler?) {
        val name = first as String
        val queue = fourth as HandlerQueue?
        val messenger = second as Messenger
        if (queue != null) {
            messenger.setHandlerOnQueue(name, if (handler != null) CallbackAdapter(9, this, handler) else null, queue)
        } else {
            messenger.setHandler(name, if (handler != null) CallbackAdapter(9, this, handler) else null)
        }
    }

    /**
     * A null bundle removes the key instead of storing null. Either way the method returns the
     * bundle previously stored under that key, or null if there was none.
     */
    fun putBundle(s: String, bundle: Bundle?): Bundle? {
        val hashMap = third as HashMap<String, Bundle?>
        return if (bundle != null) hashMap.put(s, bundle) else hashMap.remove(s)
    }

    /**
     * Builds one output `SurfaceEdge` per output config from the input edge. It then hands the
     * input to the processor, links each output, and returns the resulting map, which is also kept
     * in `fourth`.
     */
    fun processSurfaces(request: TransformRequest): OutputMap {
        val processor = second as SurfaceProcessor
        ie.a()
        val prefix = "[${first as String?}] "
        val processorName = processor.toString()
        val inputEdge = request.inputEdge
        val outConfigs = request.outConfigs
        kb.a("SurfaceProcessorNode", prefix + "SurfaceProcessorNode Transform (Processor=" + processorName + "\n   inputEdge = " + inputEdge)
        for (outConfig in outConfigs) {
            kb.a("SurfaceProcessorNode", "   outputConfig = " + (outConfig as OutputConfig))
        }
        // Replaces `fourth` with a fresh map on every call, so edges from an earlier call are no
        // longer held by this holder.
        fourth = OutputMap(0)
        for (cfg in outConfigs as List<OutputConfig>) {
            val map = fourth as OutputMap
            val cropRect = cfg.cropRect
            val rotation = cfg.rotation
            val mirroring = cfg.mirroring
            // Starts from a copy of the input edge's transform, and `postConcat` then applies the
            // mapping from the crop rectangle to the output rectangle after it.
            val matrix = Matrix(inputEdge.transform)
            val rectF = RectF(cropRect)
            val size = cfg.size
            val outputRect = MatrixUtils.sizeToRect(size)
            val cropToOutput = MatrixUtils.rectToRect(rectF, outputRect, rotation, mirroring)
            matrix.postConcat(cropToOutput)
            val rotatedCropSize = MatrixUtils.rotateSize(rotation, MatrixUtils.rectSize(cropRect))
            da.b(
                MatrixUtils.sameSize(
                    rotatedCropSize,
                    size
                )
            )
            // Each output edge's crop covers its whole output size, starting at 0,0.
            val srcRect = Rect(0, 0, size.width, size.height)
            // Copies the input stream configuration and changes only its resolution to this
            // output's size.
            val streamConfigBuilder = inputEdge.streamConfig
                .toBuilder()
            streamConfigBuilder.resolution = size
            val streamConfig = streamConfigBuilder
                .build()
            // The edge's rotation is the input rotation minus the output rotation; for example, 90
            // - 90 gives 0. Its mirroring is the XOR of the input and output flags, so true and
            // true give false.
            map.put(
                cfg,
                SurfaceEdge(
                    cfg.target,
                    cfg.format,
                    streamConfig,
                    matrix,
                    false,
                    srcRect,
                    inputEdge.rotationDegrees - rotation,
                    -1,
                    inputEdge.mirrored != mirroring
                )
            )
        }
        // The processor receives its input only after every output edge has been built and stored
        // in the map.
        processor.provideInput(
            inputEdge.createRequest(
                third as CameraHandle, true
            )
        )
        // Each output edge is linked to the input, and then gets an `EdgeTask` listener that holds
        // the input edge and the map entry.
        for (entry in (fourth as OutputMap).entries) {
            linkOutputEdge(inputEdge, entry)
            (entry.value as SurfaceEdge).addListener(EdgeTask(this, inputEdge, entry, 16))
        }
        // Registers a `CameraTask` on the whole output map as a close listener of the input edge.
        val closeTask = CameraTask(
            fourth as OutputMap, 6
        )
        inputEdge.closeListeners.add(closeTask)
        return fourth as OutputMap
    }

    /**
     * Stores the encoder output config on the recorder held in `fourth`.
     */
    override fun setSurfaceHandle(config: EncoderOutputConfig) {
        (fourth as VideoRecorder).outputConfig = config
    }

    /**
     * Rejects a fragment that is already present by throwing `IllegalStateException` through
     * `error`. The `contains` check runs outside the lock, but the `add` runs while synchronized
     * on the list.
     */
    fun addFragment(fragment: FragmentNode) {
        val arrayList = first as ArrayList<FragmentNode>
        if (!arrayList.contains(fragment)) {
            synchronized(first as ArrayList<FragmentNode>) { (first as ArrayList<FragmentNode>).add(fragment) }
            fragment.added = true
        } else {
            error("Fragment already added: $fragment")
        }
    }

    /**
     * `LinkedHashSet.add` returns false for a handler that is already present, so each handler is
     * registered with the dispatcher only once, at priority -1.
     */
    fun addHandler(handler: BackHandler) {
        if ((fourth as LinkedHashSet<Any?>).add(handler)) {
            (second as BackDispatcher).register(this, handler, -1)
        }
    }

    /**
     * Only priorities 0 and 1 are accepted. As in `addHandler`, an input that is already in the
     * set is not registered a second time.
     */
    fun addInput(input: BackInput, priority: Int) {
        if (priority != 1 && priority != 0) {
            throw IllegalArgumentException("Unsupported priority value: $priority")
        }
        if ((fourth as LinkedHashSet<Any?>).add(input)) {
            (second as BackDispatcher).register(this, input, priority)
        }
    }

    /**
     * Returns null when `first` has no text. Otherwise it builds spans over the text in `first`,
     * using the attribute list in `fourth`, the link in `third` and the language tag in `second`.
     */
    fun toSpannableString(): SpannableString? {
        if ((first as String?) == null) {
            return null
        }
        val string = SpannableString(first as String)
        val attributes = fourth as List<*>?
        if (attributes != null) {
            // Each attribute's ordinal picks the span: 0 adds a verbatim `TtsSpan`, 1 adds a
            // `LocaleSpan` from the attribute's language tag, and any other ordinal is skipped.
            for (attribute in attributes as List<n_2>) {
                val ordinal = attribute.c.ordinal
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        continue
                    }
                    val locale = Locale.forLanguageTag((attribute as l_2).d)
                    string.setSpan(LocaleSpan(locale), attribute.a, attribute.b, 0)
                    continue
                }
                string.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(), attribute.a, attribute.b, 0)
            }
        }
        // A link or language that is null or empty adds no span, and a non-empty one covers the
        // whole text.
        val link = third as String?
        if (link != null && !link.isEmpty()) {
            string.setSpan(URLSpan(third as String), 0, (first as String).length, 0)
        }
        val language = second as String?
        if (language != null && !language.isEmpty()) {
            val locale = Locale.forLanguageTag(second as String)
            string.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
        }
        return string
    }

    /**
     * Returns the first active fragment with a matching tag. `HashMap` iteration order is not
     * defined, so if several fragments share a tag, which one is returned is unspecified.
     */
    fun findFragmentByTag(s: String): FragmentNode? {
        val holder = (second as HashMap<String?, FragmentStateHolder?>).values.firstOrNull { it?.fragment?.tag == s }
        return holder?.fragment
    }

    /**
     * Checks each active fragment's `who` and, when it does not match, searches that fragment's
     * child manager store recursively. It returns the first match found, or null.
     */
    fun findFragmentByWho(who: String): FragmentNode? {
        val values = (second as HashMap<String?, FragmentStateHolder?>).values
        for (holder in values) {
            if (holder != null) {
                var fragment: FragmentNode? = holder.fragment
                if (who != fragment!!.who) {
                    fragment = fragment.childFragmentManager.activeStore.findFragmentByWho(who)
                }
                if (fragment != null) {
                    return fragment
                }
            }
        }
        return null
    }

    /**
     * Does nothing if the key already maps to a non-null holder. A key that maps to null is
     * treated as free and gets overwritten.
     */
    fun makeActive(holder: FragmentStateHolder) {
        val fragment = holder.fragment
        val string = fragment.who
        if ((second as HashMap<String?, Any?>)[string] != null) {
            return
        }
        (second as HashMap<String?, FragmentStateHolder?>).put(fragment.who, holder)
        if (FragmentController.isLoggable(
                Log.VERBOSE
            )
        ) {
            Log.v(
                "FragmentManager",
                "Added fragment to active set $fragment"
            )
        }
    }

    /**
     * Leaves the key in the map with a null value instead of removing it, so `getFragmentsOrNulls`
     * reports that fragment as null. The update only happens while the map still holds this exact
     * holder.
     */
    fun makeInactive(holder: FragmentStateHolder) {
        val active = second as HashMap<String?, FragmentStateHolder?>
        val fragment = holder.fragment
        // A retained fragment is also removed from the retained registry in `fourth`.
        if (fragment.retainInstance) {
            (fourth as RetainedRegistry).removeRetained(fragment)
        }
        if (active[fragment.who] == holder && active.put(
                fragment.who,
                null
            ) != null && FragmentController.isLoggable(Log.VERBOSE)
        ) {
            Log.v(
                "FragmentManager",
                "Removed fragment from active set $fragment"
            )
        }
    }

    /**
     * Returns a copy taken under the list's lock, so callers can iterate it while fragments are
     * added. When the list is empty, it returns the shared immutable empty list instead.
     */
    fun getAddedFragments(): List<FragmentNode> {
        return if ((first as ArrayList<FragmentNode>).isEmpty()) Collections.emptyList() else {
            synchronized(first as ArrayList<FragmentNode>) { ArrayList<FragmentNode>(first as ArrayList<FragmentNode>) }
        }
    }

    /**
     * Sets the `Completer` in `first` to null.
     */
    override fun onDetach() {
        (first as Completer).set(null)
    }

    /**
     * Wraps the compat mode and menu item, then passes them to the platform callback in `first`.
     */
    fun onActionItemClicked(mode: CompatActionMode, menuItem: MenuItem): Boolean {
        return (first as ActionMode.Callback).onActionItemClicked(
            getActionMode(mode),
            MenuItemWrapper(
                second as Context,
                menuItem as CompatMenuItem
            )
        )
    }

    /**
     * Skips keys whose holder is null, so only fragments that are currently active are returned.
     */
    fun getActiveFragments(): ArrayList<FragmentStateHolder> {
        val arrayList = ArrayList<FragmentStateHolder>()
        val values = (second as HashMap<String?, FragmentStateHolder?>).values
        for (holder in values) {
            if (holder != null) {
                arrayList.add(holder)
            }
        }
        return arrayList
    }

    /**
     * Keeps one element per map key, using null for inactive entries, so the list size equals the
     * number of keys in the map.
     */
    fun getFragmentsOrNulls(): ArrayList<FragmentNode?> {
        val arrayList = ArrayList<FragmentNode?>()
        val values = (second as HashMap<String?, FragmentStateHolder?>).values
        for (holder in values) {
            if (holder != null) {
                arrayList.add(holder.fragment)
            } else {
                arrayList.add(null)
            }
        }
        return arrayList
    }

    /**
     * Always formats with `Locale.US`, even when nothing is passed on. The message is handed to
     * `FlutterJNI.a` only when `fourth` is non-null.
     */
    fun logDebug(
        msg: String,
        vararg values: Any?
    ) {
        val message = String.format(
            Locale.US,
            msg, *values
        )
        if ((fourth as Diagnostics?) != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * `getDir` creates the directory if it is missing, and the file name comes from
     * `System.mapLibraryName`, so it follows the platform's library naming.
     */
    fun getNativeLibraryFile(context: Context): File {
        val libraryName = System.mapLibraryName("flutter")
        return File(
            context.getDir("lib", Context.MODE_PRIVATE),
            libraryName
        )
    }

    /**
     * Caches one `MenuWrapper` per compat menu in `fourth`, so repeated calls with the same menu
     * reuse the same wrapper.
     */
    fun onCreateActionMode(mode: CompatActionMode, menu: Menu): Boolean {
        val actionMode = getActionMode(mode)
        var menuWrapper = (fourth as SimpleMap).get(menu) as Menu?
        if (menuWrapper == null) {
            menuWrapper = MenuWrapper(
                second as Context,
                menu as CompatMenu
            )
            (fourth as SimpleMap).put(menu, menuWrapper)
        }
        return (first as ActionMode.Callback).onCreateActionMode(actionMode, menuWrapper)
    }

    /**
     * Finds a wrapper by identity with the compat mode, and otherwise creates one and appends it
     * to the list in `third`. Null elements in the list are skipped.
     */
    fun getActionMode(mode: CompatActionMode): ActionModeWrapper {
        val wrappers = third as ArrayList<ActionModeWrapper?>
        for (i in wrappers.indices) {
            val wrapper = wrappers[i]
            if (wrapper != null && wrapper.compatMode === mode) return wrapper
        }
        val wrapper = ActionModeWrapper(second as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    /**
     * Closes `data` on every path. It throws if audio is disabled, writes directly while a muxer
     * exists, and drops the data if the recording is stopping with no muxer. Otherwise it caches a
     * copy until a video keyframe lets the muxer start.
     */
    @Throws(Exception::class)
    override fun onAudioData(data: EncodedData) {
        val recording = third as RecordingState?
        val recorder = fourth as VideoRecorder

        if (recorder.audioState == AudioState.DISABLED) {
            data.close()
            error("Audio is not enabled but audio encoded data is being produced.")
        }
        // The drop branch is reached only when `stopping` is true and no muxer exists.
        if (recorder.muxer != null || recorder.stopping) {
            if (recorder.muxer == null) {
                kb.a("Recorder", "Drop audio data since recording is stopping.")
                data.close()
                return
            }
            // If the write fails, closing `data` is still attempted, and any error from `close` is
            // added to the original exception as suppressed before it is rethrown.
            try {
                recorder.writeAudioData(data, recording)
            } catch (t: Throwable) {
                try {
                    data.close()
                } catch (t2: Throwable) {
                    t.addSuppressed(t2)
                }
                throw t
            }
            data.close()
        } else {
            // The copy is queued before the muxer starts, so `startMuxer` can use this audio data
            // together with any cached earlier data.
            recorder.audioBuffer.add(BufferCopy(data))
            if (recorder.videoKeyframe != null) {
                kb.a("Recorder", "Received audio data. Starting muxer...")
                recorder.startMuxer(recording)
                data.close()
            } else {
                kb.a(
                    "Recorder",
                    "Cached audio data while we wait for video keyframe before starting muxer."
                )
                data.close()
            }
        }
    }

    /**
     * Forwards the failure to the consumer in `second` only while the recorder has no pending
     * error.
     */
    override fun onRecordingStarted(failure: EncodeFailure) {
        val recorder = fourth as VideoRecorder
        if (recorder.pendingError == null) {
            (second as ErrorConsumer).accept(failure)
        }
    }

    /**
     * Maps error codes 1 to 4 to fixed messages and any other code to a generic one. It posts that
     * message to the listener's host handler, then reports the exception to the callback in
     * `second`.
     */
    fun onImageCaptureError(exception: CaptureException) {
        val listener = third as CaptureListener
        val error = when (exception.errorCode) {
            1 -> {
                "An error occurred while attempting to save the captured image to a file."
            }

            2 -> {
                "The camera framework failed to fulfill the image capture request."
            }

            3 -> {
                "Image capture failed due to the camera being closed."
            }

            4 -> {
                "The ImageCapture use case was bound to an invalid camera by the Flutter camera plugin. " +
                        "If you see this error, please file an issue if you cannot find one that already exists: https://github.com/flutter/flutter/issues/."
            }

            else -> {
                "An unknown error has occurred while attempting to take a picture. Check the logs for more details."
            }
        }
        listener.host.handler.post(
            CameraRunnable(
                2,
                listener,
                error
            )
        )

        ResultReporter.reportError(exception, second as CaptureResultCallback)
    }

    /**
     * Builds a new holder on every call by reading each `Source`. The value from `third` is cast
     * to `Backend` before `get()` is called on it.
     */
    override fun get(): Any {
        val executor = (first as Source).get() as Executor
        val eventStore = (second as Source).get() as EventStore
        val backend = (third as Backend).get() as Backend
        val eventStore2 = (fourth as Source).get() as EventStore
        return ResourceHolder(executor, eventStore, backend, eventStore2, false)
    }

    /**
     * First requires all four slots to be set, then checks that the key size is at least 16 and
     * the tag size at least 10. It then caps the tag size by hash: SHA1 20, SHA224 28, SHA256 32,
     * SHA384 48, SHA512 64. For example, SHA256 with tag size 32 passes and 33 throws.
     */
    @Throws(GeneralSecurityException::class)
    fun buildParameters(): HmacParams? {
        val keySize =
            this.first as Int?
        if (keySize == null) {
            throw GeneralSecurityException("key size is not set")
        }
        val tagSize =
            this.second as Int?
        if (tagSize == null) {
            throw GeneralSecurityException("tag size is not set")
        }
        val hashType =
            this.third as HmacOption?
        if (hashType == null) {
            throw GeneralSecurityException("hash type is not set")
        }
        val variant =
            this.fourth as HmacOption?
        if (variant == null) {
            throw GeneralSecurityException("variant is not set")
        }
        // A key that is too short throws `InvalidAlgorithmParameterException`, which is a subclass
        // of `GeneralSecurityException`.
        if (keySize < 16) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size in bytes %d; must be at least 16 bytes",
                    first
                )
            )
        }
        if (tagSize < 10) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid tag size in bytes %d; must be at least 10 bytes",
                    second
                )
            )
        }
        if (hashType == HmacOption.SHA1) {
            if (tagSize > 20) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                        second
                    )
                )
            }
        } else if (hashType == HmacOption.SHA224) {
            if (tagSize > 28) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                        second
                    )
                )
            }
        } else if (hashType == HmacOption.SHA256) {
            if (tagSize > 32) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                        second
                    )
                )
            }
        } else if (hashType == HmacOption.SHA384) {
            if (tagSize > 48) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                        second
                    )
                )
            }
        } else {
            // Any hash type other than the five checked here is rejected.
            if (hashType != HmacOption.SHA512) {
                throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
            }
            if (tagSize > 64) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 64 bytes for SHA512",
                        second
                    )
                )
            }
        }
        return HmacParams(
            first as Int,
            second as Int,
            variant,
            hashType
        )
    }

    /**
     * Requires parameters, both sets of key material, and key sizes that match the parameters. The
     * ID in `fourth` must be present exactly when the variant is not `NO_PREFIX`.
     */
    fun buildKey(): AeadKey? {
        val parameters =
            this.first as AeadParams?
        if (parameters == null) {
            throw GeneralSecurityException("Cannot build without parameters")
        }
        val aesKey =
            this.second as KeyMaterial?
        val hmacKey =
            this.third as KeyMaterial?
        if (aesKey == null || hmacKey == null) {
            throw GeneralSecurityException("Cannot build without key material")
        }
        if (parameters.aesKeySize != (aesKey.bytes as ByteSequence).data.size) {
            throw GeneralSecurityException("AES key size mismatch")
        }
        if (parameters.hmacKeySize != (hmacKey.bytes as ByteSequence).data.size) {
            throw GeneralSecurityException("HMAC key size mismatch")
        }
        val variant = parameters.variant
        val noPrefix = AeadVariant.NO_PREFIX
        if (variant != noPrefix && (fourth as Int?) == null) {
            throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
        }
        if (variant == noPrefix && (fourth as Int?) != null) {
            throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
        }
        // `NO_PREFIX` gives an empty prefix. The other two variants give 5 bytes: a marker byte, 0
        // or 1, followed by the ID in big-endian order. For example, `ZERO_PREFIX` with ID 258
        // gives 00 00 00 01 02.
        val prefix = if (variant == noPrefix) {
            ByteSequence.copyOf(ByteArray(0))
        } else if (variant == AeadVariant.ZERO_PREFIX) {
            ByteSequence.copyOf(
                ByteBuffer.allocate(5)
                    .put(0.toByte())
                    .putInt(fourth as Int)
                    .array()
            )
        } else {
            if (variant != AeadVariant.ONE_PREFIX) {
                error("Unknown AesCtrHmacAeadParameters.Variant: ${(first as AeadParams).variant}")
            }
            ByteSequence.copyOf(
                ByteBuffer.allocate(5)
                    .put(1.toByte())
                    .putInt(fourth as Int)
                    .array()
            )
        }
        return AeadKey(parameters, aesKey, hmacKey, prefix, fourth as Int?)
    }

    /**
     * Links one output edge to the input. The camera handle is passed to the transform only when
     * the input edge has a camera transform.
     */
    fun linkOutputEdge(
        inputEdge: SurfaceEdge,
        entry: Map.Entry<*, *>
    ) {
        val value = entry.value as SurfaceEdge
        kb.a("SurfaceProcessorNode", "     -> outputEdge = $value")
        val inputSize = inputEdge.streamConfig.resolution
        val cropRect = (entry.key as OutputConfig).cropRect
        val cameraHandle = if (inputEdge.hasCameraTransform) (third as CameraHandle?) else null
        val rotation = (entry.key as OutputConfig).rotation
        val mirroring = (entry.key as OutputConfig).mirroring
        val transform = OutputTransform(
            inputSize,
            cropRect,
            cameraHandle,
            rotation,
            mirroring
        )

        val format = (entry.key as OutputConfig).format
        ie.a()
        // The check and the setting of `linked` happen before the surface future is chained, so a
        // second call for the same edge fails at the check.
        value.checkOpen()
        da.f("Consumer can only be linked once.", !value.linked)
        value.linked = true
        val deferredSurface = value.surface
        val linkTask = SurfaceLinkTask(value, deferredSurface, format, transform, null)
        // Once the edge's surface future completes, `SurfaceLinkTask` transforms it, and a
        // `CallbackAdapter` with code 13 receives the result.
        val outputFuture =
            Futures.transformAsync(deferredSurface.surfaceFuture(), linkTask, oe.d())
        val callback = CallbackAdapter(13, this, value)
        val executor = oe.d()
        Futures.addCallback(outputFuture, callback, executor)
    }

    /**
     * Acts only while the dispatcher's state is 0. It then sets the state to -1 and records the
     * active callback and handler even when `event` is null, but a null event dispatches nothing.
     */
    fun handleBackGesture(handler: BackHandler, event: BackEventData?) {
        val dispatcher = second as BackDispatcher
        if (dispatcher.state == 0) {
            val callbackEntry = dispatcher.findCallback(-1)
            dispatcher.activeCallback = callbackEntry
            dispatcher.state = -1
            dispatcher.activeHandler = handler
            if (event != null) {
                if (callbackEntry != null) {
                    val callbackHandler = callbackEntry.handler
                    val backEvent = BackEventWrapper(event)
                    // Kind 0 forwards the gesture to a Flutter host fragment's engine, or logs a
                    // warning when there is no engine. Kind 2 runs the fragment manager's pending
                    // operations first, then queues a `BackStartOperation`. Any other kind does
                    // nothing.
                    when (callbackHandler.kind) {
                        0 -> {
                            val fragment = callbackHandler.target as FlutterHostFragment
                            if (fragment.isAttachedFor("startBackGesture")) {
                                val delegate = fragment.delegate
                                val platformEvent: BackEvent = backEvent.toBackEvent()
                                delegate.ensureAlive()
                                val engine = delegate.engine
                                if (engine != null) {
                                    engine.backGestureChannel.channel.invokeMethod(
                                        "startBackGesture",
                                        BackEventArgs.toMap(platformEvent),
                                        null
                                    )
                                } else {
                                    Log.w(
                                        "FlutterActivityAndFragmentDelegate",
                                        "Invoked startBackGesture() before FlutterFragment was attached to an Activity."
                                    )
                                }
                            }
                        }

                        2 -> {
                            val fragmentManager = callbackHandler.target as FragmentController
                            if (FragmentController.isLoggable(Log.DEBUG)) {
                                Log.d(
                                    "FragmentManager",
                                    "handleOnBackStarted. PREDICTIVE_BACK = true fragment manager $fragmentManager"
                                )
                            }
                            fragmentManager.executePending()
                            fragmentManager.enqueue(BackStartOperation(fragmentManager), false)
                        }

                        else -> {
                        }
                    }
                }
                // Posts the started event whenever `event` is non-null, even if no callback was
                // found.
                dispatcher.events.post(null, StartedEvent(event))
            }
        }
    }

    /**
     * When `third` holds a non-empty list, the state is read under the store coordinator's lock
     * through a `ReadTask`. Otherwise it is read directly. Either way, the result replaces the
     * state in the store's holder.
     */
    suspend fun dispatchCapture() {
        val store = fourth as StoreController
        val state: StoreState
        val pending = third as List<*>?
        if (pending != null && !pending.isEmpty()) {
            state = store.coordinator().lock(ReadTask(store, this, null)) as StoreState
        } else {
            state = StoreController.readState(store, false) as StoreState
        }
        (fourth as StoreController).stateHolder.update(state)
    }
}
