package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import android.view.Surface
import app.resources.OutputConfig
import camerabase.CameraHandle
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import core.OutputTransform
import java.util.concurrent.CopyOnWriteArrayList

data class StreamConfig(val resolution: Size) {
    fun toBuilder() = Builder(resolution)

    class Builder(var resolution: Size) {
        fun build() = StreamConfig(resolution)
    }
}

/** A Surface that its consumer provides later; close() cancels a surface not yet provided. */
class DeferredSurface {
    private val future = SettableFuture.create<Surface>()

    fun surfaceFuture(): ListenableFuture<Surface> = future

    fun provide(surface: Surface) = future.set(surface)

    fun close() = future.cancel(false)
}

/** Asks a processor for its input Surface, of resolution, fed by camera. */
class SurfaceRequest(val resolution: Size, val camera: CameraHandle, private val target: DeferredSurface) {
    fun provideSurface(surface: Surface) = target.provide(surface)
}

class SurfaceOutput(val surface: Surface, val format: Int, val size: Size, val transform: OutputTransform)

interface SurfaceProcessor {
    fun provideInput(request: SurfaceRequest)

    fun onOutput(output: SurfaceOutput)

    fun release()
}

class TransformRequest(val inputEdge: SurfaceEdge, val outConfigs: List<OutputConfig>)

/** One stream between a camera, a processor and a consumer. */
class SurfaceEdge(
    val target: Int, val format: Int, val streamConfig: StreamConfig, val transform: Matrix,
    val hasCameraTransform: Boolean, val cropRect: Rect, val rotationDegrees: Int, val targetRotation: Int,
    val mirrored: Boolean,
) {
    var linked = false
    var surface = DeferredSurface()
        private set
    val closeListeners = CopyOnWriteArrayList<Runnable>()
    val resetListeners = CopyOnWriteArrayList<Runnable>()
    private var closed = false

    fun createRequest(camera: CameraHandle, flag: Boolean) = SurfaceRequest(streamConfig.resolution, camera, surface)

    /** listener runs whenever the edge is reset. */
    fun addListener(listener: Runnable) {
        resetListeners.add(listener)
    }

    fun checkOpen() = check(!closed) { "Edge is already closed." }

    /** Drops the surface and the link, then asks the listeners for a new one. */
    fun reset() {
        checkOpen()
        surface.close()
        surface = DeferredSurface()
        linked = false
        resetListeners.forEach { it.run() }
    }

    fun close() {
        if (closed) return
        closed = true
        surface.close()
        closeListeners.forEach { it.run() }
    }
}

/** Turns the output edge's provided Surface into a SurfaceOutput, unless the edge has closed. */
class SurfaceLinkTask(
    private val edge: SurfaceEdge, surface: DeferredSurface, private val format: Int,
    private val transform: OutputTransform, extra: Any?,
) : AsyncFunction<Surface, SurfaceOutput> {
    override fun apply(input: Surface): ListenableFuture<SurfaceOutput> = try {
        edge.checkOpen()
        Futures.immediateFuture(SurfaceOutput(input, format, edge.streamConfig.resolution, transform))
    } catch (e: IllegalStateException) {
        Futures.immediateFailedFuture(e)
    }
}
