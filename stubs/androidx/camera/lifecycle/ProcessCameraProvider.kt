// Stand-in for CameraX's ProcessCameraProvider (not the real androidx.camera): binding starts a frame
// loop that hands the picture file named by the system property "evnovik.camera.picture" to the
// analyzer as a luminance frame, one at a time (keep only latest), until unbindAll.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
  @Volatile
  private var frameLoop: Thread? = null

  /**
   * The owner and selector are ignored and frames start at once, whereas CameraX follows the
   * owner's lifecycle.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
    val camera = Camera()
    val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return camera
    frameLoop = Thread { deliverFrames(analysis) }.apply {
      isDaemon = true
      start()
    }
    return camera
  }

  fun unbindAll() {
    frameLoop?.interrupt()
    frameLoop = null
  }

  private fun deliverFrames(analysis: ImageAnalysis) {
    // The camera keeps showing the same picture, so it is read once per binding.
    val picture = readPicture() ?: return
    val open = AtomicBoolean(false)
    try {
      while (!Thread.currentThread().isInterrupted) {
        val (executor, analyzer) = analysis.analyzer ?: (null to null)
        if (analyzer != null && !open.get()) {
          open.set(true)
          val frame = ImageProxy(picture.width, picture.height, picture.luminance) { open.set(false) }
          executor!!.execute { analyzer.analyze(frame) }
        }
        Thread.sleep(FRAME_INTERVAL_MS)
      }
    } catch (_: InterruptedException) {
    } catch (_: java.util.concurrent.RejectedExecutionException) {
    }
  }

  private class Picture(val width: Int, val height: Int, val luminance: ByteArray)

  private fun readPicture(): Picture? {
    val picture = ImageIO.read(File(System.getProperty(PICTURE_PROPERTY) ?: return null)) ?: return null
    val luminance = ByteArray(picture.width * picture.height)
    for (y in 0 until picture.height) {
      for (x in 0 until picture.width) {
        val rgb = picture.getRGB(x, y)
        val r = rgb shr 16 and 0xff
        val g = rgb shr 8 and 0xff
        val b = rgb and 0xff
        luminance[y * picture.width + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
      }
    }
    return Picture(picture.width, picture.height, luminance)
  }

  companion object {
    const val PICTURE_PROPERTY = "evnovik.camera.picture"
    private const val FRAME_INTERVAL_MS = 50L

    /**
     * Each call gives a new provider, unlike CameraX, whose provider is one per process.
     */
    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
      Futures.immediateFuture(ProcessCameraProvider())
  }
}
