// Stand-in for CameraX's core use cases: the camera is a device these machines lack. Only the members
// that QrScanActivity calls are here. ProcessCameraProvider feeds ImageAnalysis with frames made from an
// image file (see ProcessCameraProvider.kt); the preview shows nothing.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = Pair(executor, analyzer) }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(strategy)
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One camera frame; [onClose] runs once when the analyzer is done with it. */
class ImageProxy(val image: Image?, val imageInfo: ImageInfo, private val onClose: () -> Unit) {
    private var closed = false

    fun close() {
        if (closed) return
        closed = true
        onClose()
    }
}

/** A YUV_420_888 frame: the luminance of a picture in plane 0, neutral chroma in planes 1 and 2. */
internal class YuvFrame(private val width: Int, private val height: Int, luminance: ByteArray) : Image() {
    private class BytePlane(private val bytes: ByteArray, private val rowStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }

    private val planes: Array<Plane> = arrayOf(
        BytePlane(luminance, width),
        BytePlane(ByteArray((width / 2) * (height / 2)) { 128.toByte() }, width / 2),
        BytePlane(ByteArray((width / 2) * (height / 2)) { 128.toByte() }, width / 2)
    )

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}
