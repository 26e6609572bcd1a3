// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** Вид для превью камеры. У стенда он пуст. */
class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
