package com.ixvelin.maintenance

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixvelin.maintenance.stubs.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the launcher activity as the phone would, with the server
 * stand-in beside it, follows the screens that it opens, and prints (and saves as a PNG) the one it lands on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StubServer(port = System.getProperty("ixvelin.server.port", "8090").toInt()).start()
        println("Server stand-in: ${server.url} (API key demo-key)")
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        TestApp.texts(root).forEach { println("  $it") }
        val png = File("target/start-screen.png")
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("Picture: ${png.absolutePath}")
        server.stop()
    }
}
