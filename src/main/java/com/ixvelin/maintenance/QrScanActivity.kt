/*
 * Opens the back camera, passes frames to ML Kit barcode scanning, and returns the raw text of the
 * first QR code it finds to the caller as a RESULT_OK result extra. onCreate either starts the
 * camera at once or asks for the camera permission; onRequestPermissionsResult then starts the
 * camera or closes the screen with a toast. startCamera binds a preview and an image analysis use
 * case to the activity lifecycle, and the analysis frames go to processImage on a single-thread
 * executor. The scanned flag stops frame handling once a result is set, and onDestroy shuts the
 * executor down.
 */
package com.ixvelin.maintenance

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

class QrScanActivity : AppCompatActivity() {

    companion object {
        /**
         * Key under which the caller reads the scanned QR text from the result intent.
         */
        const val EXTRA_QR_RESULT = "qr_result"
        private const val TAG = "QrScan"
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this screen's camera
         * request.
         */
        private const val REQUEST_CAMERA = 100
    }

    private lateinit var previewView: PreviewView
    private lateinit var hintText: TextView
    /**
     * Becomes true once a QR value has been returned; every later frame is closed without being
     * scanned.
     */
    private var scanned = false
    /**
     * A single thread means analysis frames are handled one at a time, off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        previewView = findViewById(R.id.previewView)
        hintText = findViewById(R.id.qrHint)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // An empty results array, as when the request is cancelled, is handled as a denial, so the
        // screen closes.
        if (requestCode == REQUEST_CAMERA && results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, getString(R.string.qr_camera_permission), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready, so binding happens on
        // the main thread.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so slow scanning
            // never builds a backlog.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(executor) { imageProxy ->
                        processImage(imageProxy)
                    }
                }

            try {
                // Unbinding first clears use cases from any earlier bind before the new pair is
                // attached.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            } catch (e: Exception) {
                Log.e(TAG, "Camera bind failed", e)
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun processImage(imageProxy: ImageProxy) {
        // Each early return closes the ImageProxy, because analysis delivers no new frame until
        // the current one is closed.
        if (scanned) { imageProxy.close(); return }
        val mediaImage = imageProxy.image
        if (mediaImage == null) { imageProxy.close(); return }

        // The rotation is passed along so the scanner reads the frame upright.
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        val scanner = BarcodeScanning.getClient()

        // The frame is closed in the complete listener, which runs after either success or
        // failure, so the image stays open while the scanner reads it.
        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                for (barcode in barcodes) {
                    // Only a QR code with a non-null raw value counts, and the first match in the
                    // list wins.
                    if (barcode.format == Barcode.FORMAT_QR_CODE && barcode.rawValue != null) {
                        scanned = true
                        val result = Intent().apply { putExtra(EXTRA_QR_RESULT, barcode.rawValue) }
                        setResult(RESULT_OK, result)
                        finish()
                        return@addOnSuccessListener
                    }
                }
            }
            .addOnFailureListener { Log.e(TAG, "Barcode scan failed", it) }
            .addOnCompleteListener { imageProxy.close() }
    }
}
