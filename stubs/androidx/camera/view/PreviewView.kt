// Stand-in for CameraX's PreviewView (not the real androidx.camera): an empty view where the preview
// would show, with the metering point factory that focus uses.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.MeteringPointFactory

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ScaleType { FILL_CENTER }

  var scaleType = ScaleType.FILL_CENTER
  val surfaceProvider: Any = this
  val meteringPointFactory = MeteringPointFactory({ width }, { height })
}
