// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls.
package androidx.camera.core

/** Превью камеры. У стенда нет поверхности: картинку он не рисует. */
class Preview private constructor() : UseCase() {

    /** Куда выводить превью; PreviewView отдаёт свой. */
    interface SurfaceProvider

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        // Nothing is drawn: the stand-in has no surface to draw the frames on.
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
