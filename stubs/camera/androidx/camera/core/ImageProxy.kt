// Stand-in of CameraX for this build: CameraX is not served here, so this holds only what the
// app's scanner calls.
package androidx.camera.core

import java.nio.ByteBuffer

/** Кадр камеры: плоскости YUV, размер; кадр обязательно закрывают. */
interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int

    override fun close()

    /** Одна плоскость кадра: байты и длина строки в байтах. */
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
