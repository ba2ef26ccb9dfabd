/*
 * Tests QR-code setup end to end. A real QR image is rendered to a PNG and handed to the camera
 * side through a system property. The scan activity then decodes it and finishes, and its result
 * is fed back into the setup screen. importByQr chains these steps and forwards the scan's result
 * code and intent by hand. The @After step clears the property so no later test sees the image. A
 * second test checks that refusing the camera permission closes the scan screen with a cancelled
 * result.
 */
package com.ixvelin.maintenance

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixvelin.maintenance.TestApp.context
import com.ixvelin.maintenance.TestApp.text
import com.ixvelin.maintenance.TestApp.waitUntil
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private val server = TestApp.server()

    @After
    fun stop() {
        server.stop()
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
    }

    /** Holds a picture of [content] as a QR code up to the camera. */
    private fun showToCamera(content: String) {
        // Each module maps to one pixel of a 240 × 240 image: set modules become black (0), the
        // rest white (0xFFFFFF).
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        // The PNG's path reaches the camera side through this property; stop() clears it again.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, file.path)
    }

    /** Setup's QR button, the camera screen reading the code, and its result back in Setup. */
    private fun importByQr(content: String): SetupActivity {
        showToCamera(content)
        // Granting CAMERA first lets the scan screen open the camera instead of asking for
        // permission.
        shadowOf(TestApp.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        TestApp.click(setup, R.id.setupQrBtn)
        val started = shadowOf(setup).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(QrScanActivity::class.java, started.intent).setup().get()
        // Decoding runs asynchronously, and the scan activity finishes once it has a result.
        waitUntil { scan.isFinishing }
        // The setup screen gets the scan's result code and intent as if the scan had returned to
        // it.
        shadowOf(setup).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        return setup
    }

    @Test
    fun serverConfigurationFromQrCode() {
        // A JSON code with type, server, api_key and tenant fills in the settings and connects.
        val json = importByQr("""{"type":"ixvelin","server":"${server.url}","api_key":"demo-key","tenant":"demo"}""")
        waitUntil { text(json, R.id.setupStatus) == "Verbunden: ${server.url}" }
        assertEquals("demo", TestApp.prefs.getString("tenant_slug", null))
        assertEquals("demo-key", TestApp.prefs.getString("api_key", null))

        // Preferences are cleared so the server URL below can only come from the plain code.
        TestApp.prefs.edit().clear().commit()
        val plain = importByQr(server.url)
        waitUntil { text(plain, R.id.setupStatus) == "Verbunden: ${server.url}" }
        assertEquals(server.url, TestApp.prefs.getString("server_url", null))

        // A JSON code of another type is refused, and the message names that type.
        val other = importByQr("""{"type":"wifi","ssid":"Werkstatt"}""")
        assertEquals("Ungültiger QR-Code (Typ: wifi)", text(other, R.id.setupStatus))
    }

    @Test
    fun cameraPermissionRefusedCloses() {
        val scan = Robolectric.buildActivity(QrScanActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).lastRequestedPermission.requestedPermissions.single())
        // A denial shows a toast and finishes the screen with RESULT_CANCELED.
        scan.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(context.getString(R.string.qr_camera_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
    }
}
