// Stand-in for CameraX's PreviewView (the camera is a device these machines lack): a plain view that
// hands out a surface provider; nothing is drawn on it.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
