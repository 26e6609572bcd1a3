// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls.
package androidx.camera.core

/** Общий предок Preview и ImageAnalysis, как в CameraX. */
abstract class UseCase
