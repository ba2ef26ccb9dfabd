/*
 * Opens DrawingActivity on a 400×400 white PNG, draws a horizontal stroke with synthetic touch
 * events and inspects the result the activity returns. The stroke's saved width is measured by
 * decoding the returned edited_uri and counting strongly blue pixels down the picture's middle
 * column.
 */
package com.ixvelin.maintenance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import com.ixvelin.maintenance.TestApp.click
import com.ixvelin.maintenance.TestApp.context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTest {
    /**
     * Written when each test instance is built, so every test starts from a plain white picture.
     */
    private val photo = File(context.cacheDir, "photo.png").apply {
        val white = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        outputStream().use { white.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun open(): DrawingActivity = Robolectric.buildActivity(DrawingActivity::class.java,
        Intent(context, DrawingActivity::class.java).putExtra("image_uri", Uri.fromFile(photo).toString()).putExtra("finding_id", 900)
    ).setup().get()

    private fun strokeAcross(activity: DrawingActivity) {
        val canvas = activity.findViewById<DrawingView>(R.id.drawingCanvas)
        // The stroke runs along the view's vertical centre from the left edge to the right edge in
        // ten move steps.
        val y = canvas.height / 2f
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, y, 0))
        for (x in 1..10) canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, canvas.width * x / 10f, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, canvas.width.toFloat(), y, 0))
    }

    /** Count of strongly blue pixels in the saved picture's middle column: the stroke's saved width. */
    private fun savedBluePixels(activity: Activity): Int {
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val uri = Uri.parse(result.getStringExtra("edited_uri"))
        assertEquals("content", uri.scheme)
        val saved = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(400, saved.width)
        // Column 200 lies mid-picture, and the thresholds count only strongly blue pixels, leaving
        // out white and antialiased edges.
        return (0 until 400).count { y -> saved.getPixel(200, y).let { Color.blue(it) > 180 && Color.red(it) < 100 } }
    }

    @Test
    fun strokeInChosenColourIsSavedAndUndoRemovesIt() {
        val drawing = open()
        click(drawing, R.id.colorBlue)
        drawing.findViewById<android.widget.SeekBar>(R.id.strokeWidth).progress = 10
        strokeAcross(drawing)
        click(drawing, R.id.btnSave)
        // canvas.scale alone takes the width of 22 from the view to the picture
        val canvas = drawing.findViewById<DrawingView>(R.id.drawingCanvas)
        // For example, with a view 800 px high the expected count is 22 × 400 / 800 = 11 pixels,
        // with a tolerance of ±3.
        assertEquals(22f * 400 / canvas.height, savedBluePixels(drawing).toFloat(), 3f)

        val undone = open()
        click(undone, R.id.colorBlue)
        strokeAcross(undone)
        // Undo removes the only stroke, so no blue pixel is left in the column.
        click(undone, R.id.btnUndo)
        click(undone, R.id.btnSave)
        assertEquals(0, savedBluePixels(undone))
    }

    @Test
    fun skipReturnsThePhotoUnchanged() {
        val drawing = open()
        click(drawing, R.id.btnSkip)
        // Skipping returns the original file URI, not a new content URI.
        assertEquals(Uri.fromFile(photo).toString(), shadowOf(drawing).resultIntent.getStringExtra("edited_uri"))
    }
}
