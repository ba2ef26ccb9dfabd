/*
 * Lets the user draw over a photo and hands the result back to the caller. onCreate decodes the
 * image named by the image_uri extra, turns it upright from its EXIF tag, shows it under a
 * DrawingView and wires the color, width, undo, save and skip controls. Save decodes the source
 * again, draws the strokes scaled to full image size on top, writes a JPEG and returns its content
 * URI as edited_uri. Skip returns the source URI unchanged.
 */
package com.ixvelin.maintenance

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

class DrawingActivity : AppCompatActivity() {

    private lateinit var imageView: ImageView
    private lateinit var drawingView: DrawingView
    private var sourceUri: Uri? = null
    /**
     * Only used to name the saved file; it is 0 when the extra is missing.
     */
    private var findingId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing)

        imageView = findViewById(R.id.drawingImage)
        drawingView = findViewById(R.id.drawingCanvas)

        val uriString = intent.getStringExtra("image_uri") ?: ""
        sourceUri = Uri.parse(uriString)
        findingId = intent.getIntExtra("finding_id", 0)

        // Load image
        try {
            val original = contentResolver.openInputStream(sourceUri!!)?.use { BitmapFactory.decodeStream(it) }
            // Closing here without setResult leaves the caller with RESULT_CANCELED.
            if (original == null) { finish(); return }

            val corrected = correctRotation(sourceUri!!, original)
            imageView.setImageBitmap(corrected)
            // This is the upright pixel size; for a 4000x3000 photo tagged ROTATE_90 it is
            // 3000x4000.
            drawingView.setImageSize(corrected.width, corrected.height)
        } catch (_: Exception) { finish(); return }

        // Color buttons
        findViewById<Button>(R.id.colorRed).setOnClickListener { drawingView.paintColor = Color.RED }
        findViewById<Button>(R.id.colorYellow).setOnClickListener { drawingView.paintColor = Color.YELLOW }
        findViewById<Button>(R.id.colorBlue).setOnClickListener { drawingView.paintColor = Color.BLUE }
        findViewById<Button>(R.id.colorWhite).setOnClickListener { drawingView.paintColor = Color.WHITE }

        // Stroke width
        val seekBar = findViewById<SeekBar>(R.id.strokeWidth)
        // Set before the listener is attached, so the view keeps its 6 px default until the bar
        // moves. After that the width is (progress + 1) * 2: 0 gives 2 px and 3 gives 8 px.
        seekBar.progress = 3
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                drawingView.strokeWidth = (progress + 1) * 2f
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        // Undo
        findViewById<Button>(R.id.btnUndo).setOnClickListener { drawingView.undo() }

        // Save
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveAndReturn() }

        // Skip
        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            // Skip also reports RESULT_OK, with the unedited source URI, so the caller handles
            // both buttons the same way.
            setResult(RESULT_OK, Intent().apply { putExtra("edited_uri", sourceUri.toString()) })
            finish()
        }
    }

    /**
     * Decodes the source again rather than reusing the view's bitmap, so the strokes land on the
     * full-resolution upright image.
     */
    private fun saveAndReturn() {
        try {
            // Load original and correct rotation
            val original = contentResolver.openInputStream(sourceUri!!)?.use { BitmapFactory.decodeStream(it) }
            if (original == null) { finish(); return }
            val corrected = correctRotation(sourceUri!!, original)

            // Render: image first (full frame), then drawing overlay on top
            val result = corrected.copy(Bitmap.Config.ARGB_8888, true)
            // The copy is mutable, which a Canvas needs; the decoded bitmap itself is not drawn
            // on.
            val canvas = Canvas(result)
            val drawingBitmap = drawingView.getDrawingBitmap(result.width, result.height)
            if (drawingBitmap != null) {
                canvas.drawBitmap(drawingBitmap, 0f, 0f, null)
                // The overlay is only needed for this merge, so it is freed at once.
                drawingBitmap.recycle()
            }

            // Save
            val file = File.createTempFile(
                "edited_finding_${findingId}_", ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )
            FileOutputStream(file).use { result.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            // Freed only after compress has written the file.
            result.recycle(); corrected.recycle()

            // The authority must match a FileProvider declared for this package; otherwise this
            // call throws and ends in the catch below.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            setResult(RESULT_OK, Intent().apply { putExtra("edited_uri", uri.toString()) })
            finish()
        } catch (e: Exception) {
            // On failure the activity stays open, so the user can save again or skip.
            Toast.makeText(this, "Fehler beim Speichern: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads EXIF through a second stream because decoding used up the first. Any error returns the
     * bitmap unrotated.
     */
    private fun correctRotation(uri: Uri, bitmap: Bitmap): Bitmap {
        try {
            val stream = contentResolver.openInputStream(uri) ?: return bitmap
            val orientation = stream.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                // Other orientations, mirrored ones included, leave the bitmap as it is.
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> return bitmap
            }
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap may return the same instance, so the input is recycled only when a new
            // bitmap was made; callers must use the returned bitmap.
            if (rotated != bitmap) bitmap.recycle()
            return rotated
        } catch (_: Exception) { return bitmap }
    }
}
