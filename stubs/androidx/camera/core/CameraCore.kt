// Stand-in for CameraX core (not the real androidx.camera): the camera is a device that does not exist
// here, so this keeps only the members EvnoVikActivity calls. Zoom, exposure and focus requests change
// this camera's state; frames come from ProcessCameraProvider's frame loop.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Range
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@androidx.annotation.RequiresOptIn
annotation class ExperimentalGetImage

interface UseCase

class CameraSelector private constructor() {
  companion object {
    @JvmField
    val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class ExposureState {
  val isExposureCompensationSupported = true
  val exposureCompensationRange: Range<Int> = Range(-3, 3)
  @Volatile
  var exposureCompensationIndex = 0
    internal set
}

class CameraInfo {
  /**
   * Zoom runs from 1 to 8 on every camera here, whereas CameraX reports the bound camera's own
   * range.
   */
  val zoomState: LiveData<ZoomState> = MutableLiveData(ZoomState(1f, 1f, 8f))
  val exposureState = ExposureState()
}

class CameraControl(private val info: CameraInfo) {
  var lastFocusAction: FocusMeteringAction? = null
    private set

  /**
   * An out-of-range ratio is clamped and nothing is returned, whereas CameraX returns a future
   * that fails with IllegalArgumentException.
   */
  fun setZoomRatio(ratio: Float) {
    val state = info.zoomState.value!!
    (info.zoomState as MutableLiveData).value =
      ZoomState(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.minZoomRatio, state.maxZoomRatio)
  }

  fun setExposureCompensationIndex(index: Int) {
    // This throws at once on an out-of-range index, whereas CameraX returns a future that fails.
    require(index in info.exposureState.exposureCompensationRange) { "exposure index $index out of range" }
    info.exposureState.exposureCompensationIndex = index
  }

  fun startFocusAndMetering(action: FocusMeteringAction) {
    lastFocusAction = action
  }
}

class Camera {
  val cameraInfo = CameraInfo()
  val cameraControl = CameraControl(cameraInfo)
}

class MeteringPoint(val x: Float, val y: Float)

class MeteringPointFactory(private val width: () -> Int, private val height: () -> Int) {
  // Points are normalised to 0..1 of the view, as the camera sensor sees them.
  fun createPoint(x: Float, y: Float) = MeteringPoint(x / width(), y / height())
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val flags: Int, val autoCancelMs: Long) {
  class Builder(private val point: MeteringPoint, private val flags: Int) {
    private var autoCancelMs = 5_000L

    fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = apply { autoCancelMs = unit.toMillis(duration) }

    fun build() = FocusMeteringAction(point, flags, autoCancelMs)
  }

  companion object {
    const val FLAG_AF = 1
    const val FLAG_AE = 2
  }
}

class Preview private constructor() : UseCase {
  var surfaceProvider: Any? = null
    private set

  fun setSurfaceProvider(provider: Any?) {
    surfaceProvider = provider
  }

  class Builder {
    fun build() = Preview()
  }
}

interface ImageInfo {
  val rotationDegrees: Int
}

/** One camera frame: a single luminance plane, as the first plane of a YUV_420_888 image. */
class ImageProxy(val width: Int, val height: Int, luminance: ByteArray, private val onClose: () -> Unit) : AutoCloseable {
  class PlaneProxy(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

  /**
   * Only this luminance plane is given, whereas a YUV_420_888 frame from CameraX has three planes.
   */
  val planes: Array<PlaneProxy> = arrayOf(PlaneProxy(ByteBuffer.wrap(luminance), width, 1))
  val imageInfo = object : ImageInfo {
    override val rotationDegrees = 0
  }

  @ExperimentalGetImage
  val image: Image? = object : Image() {
    private val mediaPlanes: Array<Plane> = this@ImageProxy.planes.map { plane ->
      object : Plane() {
        override fun getRowStride() = plane.rowStride
        override fun getPixelStride() = plane.pixelStride
        override fun getBuffer(): ByteBuffer = plane.buffer.duplicate()
      }
    }.toTypedArray<Plane>()

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = this@ImageProxy.width
    override fun getHeight() = this@ImageProxy.height
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = mediaPlanes
    override fun close() = Unit
  }

  override fun close() = onClose()
}

class ImageAnalysis private constructor(val targetResolution: Size?) : UseCase {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  @Volatile
  var analyzer: Pair<Executor, Analyzer>? = null
    private set

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.analyzer = executor to analyzer
  }

  fun clearAnalyzer() {
    analyzer = null
  }

  class Builder {
    private var resolution: Size? = null

    fun setTargetResolution(size: Size) = apply { resolution = size }

    fun setBackpressureStrategy(strategy: Int) = this

    fun build() = ImageAnalysis(resolution)
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}
