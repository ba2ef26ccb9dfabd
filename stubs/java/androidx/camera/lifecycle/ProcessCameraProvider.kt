// Stand-in for CameraX's ProcessCameraProvider: the camera is a device these machines lack. While the
// owner of a binding is resumed, it hands the ImageAnalysis analyzer frames made from the image file that
// the system property "ixvelin.camera.image" names (one frame at a time, the next once the last is
// closed). Without that setting the camera delivers no frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.YuvFrame
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {

    companion object {
        const val IMAGE_PROPERTY = "ixvelin.camera.image"
        private const val FRAME_INTERVAL_MS = 100L
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Done(instance)
    }

    private class Done<T>(private val value: T) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }

    private class Binding(val owner: LifecycleOwner, val analysis: ImageAnalysis?) : LifecycleEventObserver {
        private var running: AtomicBoolean? = null

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> start()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> stop()
                else -> {}
            }
        }

        fun start() {
            if (analysis == null || running != null) return
            val flag = AtomicBoolean(true)
            running = flag
            Thread({ feed(analysis, flag) }, "CameraStandIn").apply { isDaemon = true }.start()
        }

        fun stop() {
            running?.set(false)
            running = null
        }

        private fun feed(analysis: ImageAnalysis, running: AtomicBoolean) {
            val frame = loadFrame() ?: return
            val busy = AtomicBoolean(false)
            while (running.get()) {
                val target = analysis.analyzer
                if (target != null && busy.compareAndSet(false, true)) {
                    val proxy = ImageProxy(frame, ImageInfo(0)) { busy.set(false) }
                    target.first.execute { target.second.analyze(proxy) }
                }
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        }

        private fun loadFrame(): YuvFrame? {
            val path = System.getProperty(IMAGE_PROPERTY) ?: return null
            val picture = ImageIO.read(File(path)) ?: return null
            val width = picture.width and 1.inv()
            val height = picture.height and 1.inv()
            val luminance = ByteArray(width * height)
            for (y in 0 until height) for (x in 0 until width) {
                val rgb = picture.getRGB(x, y)
                val r = (rgb shr 16) and 0xFF
                val g = (rgb shr 8) and 0xFF
                val b = rgb and 0xFF
                luminance[y * width + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            }
            return YuvFrame(width, height, luminance)
        }
    }

    private val bindings = mutableListOf<Binding>()

    fun unbindAll() {
        for (binding in bindings) {
            binding.stop()
            binding.owner.lifecycle.removeObserver(binding)
        }
        bindings.clear()
    }

    /**
     * In this stub the selector is ignored and nothing is returned, unlike CameraX, where
     * bindToLifecycle returns the bound Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val binding = Binding(owner, useCases.filterIsInstance<ImageAnalysis>().firstOrNull())
        bindings.add(binding)
        owner.lifecycle.addObserver(binding)
    }
}
