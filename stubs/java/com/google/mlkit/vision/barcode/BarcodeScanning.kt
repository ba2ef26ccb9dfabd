// Stand-in for ML Kit's barcode scanner: ML Kit's native code cannot run on the JVM. The called members
// only; each frame is decoded for real by ZXing, and the result comes back as a play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    private val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))

    fun process(image: InputImage): Task<List<Barcode>> {
        return try {
            val source = PlanarYUVLuminanceSource(
                image.luminance, image.rowStride, image.height, 0, 0, image.width, image.height, false
            )
            val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
            Tasks.forResult(listOf(Barcode(Barcode.FORMAT_QR_CODE, result.text)))
        } catch (_: NotFoundException) {
            Tasks.forResult(emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
