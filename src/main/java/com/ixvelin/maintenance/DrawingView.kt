/*
 * Records finger strokes as paths and paints them over whatever lies beneath the view. A
 * touch-down starts a path with a paint built from the current color and width, and moves extend
 * it. Lifting the finger commits a copy of the path and paint to a list. undo trims that list, and
 * getDrawingBitmap renders it at image size.
 */
package com.ixvelin.maintenance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class DrawingView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    var paintColor: Int = Color.RED
        set(value) { field = value; currentPaint = createPaint(value) }

    /**
     * Only the stroke in progress and later strokes take the new width: createPaint reads this
     * field, while committed strokes keep their own paint copies.
     */
    var strokeWidth: Float = 6f
        set(value) { field = value; currentPaint.strokeWidth = value }

    private val paths = mutableListOf<Pair<Path, Paint>>()
    private var currentPath = Path()
    private var currentPaint = createPaint(Color.RED)
    private var imgWidth = 1
    private var imgHeight = 1

    fun setImageSize(w: Int, h: Int) { imgWidth = w; imgHeight = h }

    private fun createPaint(color: Int): Paint = Paint().apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = this@DrawingView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for ((path, paint) in paths) canvas.drawPath(path, paint)
        canvas.drawPath(currentPath, currentPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                currentPath = Path()
                currentPaint = createPaint(paintColor)
                currentPath.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                currentPath.lineTo(event.x, event.y)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // Copying the path and paint stops later color or width changes, and the reset on
                // the next line, from changing committed strokes.
                paths.add(Pair(Path(currentPath), Paint(currentPaint)))
                currentPath = Path()
                invalidate()
            }
        }
        // Returning true claims the gesture, so the move and up events reach this view.
        return true
    }

    /**
     * Removes the last committed stroke; a stroke still being drawn is not in the list.
     */
    fun undo() {
        if (paths.isNotEmpty()) {
            paths.removeAt(paths.size - 1)
            invalidate()
        }
    }

    fun getDrawingBitmap(targetW: Int, targetH: Int): Bitmap? {
        // Null when nothing was drawn, so the caller saves the image without an overlay.
        if (paths.isEmpty()) return null
        val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scale coordinates from view size to image size
        val scaleX = targetW.toFloat() / width
        val scaleY = targetH.toFloat() / height
        canvas.scale(scaleX, scaleY)
        // canvas.scale already scales the stroke width along with the coordinates
        for ((path, paint) in paths) canvas.drawPath(path, paint)
        return bitmap
    }
}
