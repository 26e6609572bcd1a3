// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls.
package androidx.camera.core

/** Выбор камеры; у стенда одна камера, задняя. */
class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA: CameraSelector = CameraSelector()
    }
}
