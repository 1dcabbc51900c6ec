package app.evnovik

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.ralreza.evnovik.EvnoVikActivity
import com.ralreza.evnovik.ScanOverlayView
import examples.Host
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvnoVikModuleTest {
  @get:Rule
  val folder = TemporaryFolder()

  private val module = "RalreZaEvnoVik"

  /** Points the camera at a portrait picture: [text] printed dark at [centerY] (the band's centre by default). */
  private fun showCamera(text: String?, centerY: Int = 589, background: Int = 235) {
    val picture = BufferedImage(720, 1280, BufferedImage.TYPE_BYTE_GRAY)
    val g = picture.createGraphics()
    g.color = Color(background, background, background)
    g.fillRect(0, 0, 720, 1280)
    if (text != null) {
      g.color = Color(20, 20, 20)
      g.font = Font(Font.SANS_SERIF, Font.BOLD, 56)
      val metrics = g.fontMetrics
      g.drawString(text, (720 - metrics.stringWidth(text)) / 2, centerY + (metrics.ascent - metrics.descent) / 2)
    }
    g.dispose()
    val file = folder.newFile()
    ImageIO.write(picture, "png", file)
    System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.path)
  }

  @Suppress("UNCHECKED_CAST")
  private fun reply(call: Host.Call): Map<String, Any?> {
    assertTrue("${call.function} settled", call.settled)
    assertNull("rejection ${call.code}: ${call.message}", call.code)
    return call.value as Map<String, Any?>
  }

  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  private fun textView(activity: Activity, text: String): TextView =
    views(activity.window.decorView).filterIsInstance<TextView>().single { it.text.toString() == text }

  private fun camera(activity: Activity): Camera =
    EvnoVikActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera

  /** Asserts an ended scan's reply with [errorCode], and returns it. */
  private fun assertEnded(call: Host.Call, errorCode: String, cancelled: Boolean = false): Map<String, Any?> {
    val reply = reply(call)
    assertEquals(false, reply["ok"])
    assertEquals(cancelled, reply["cancelled"])
    assertEquals(errorCode, reply["errorCode"])
    assertEquals("", reply["phone"])
    assertEquals("live-scanner", reply["source"])
    return reply
  }

  @Test
  fun availableAndReadsNumbersInsideTheFrame() {
    val host = Host()
    assertEquals(true, host.call(module, "isAvailableAsync").value)

    showCamera("771 234 567")
    val reply = reply(host.call(module, "startScannerAsync", mapOf("timeoutMs" to 20000)))
    assertEquals(true, reply["ok"])
    assertEquals(false, reply["cancelled"])
    assertEquals("", reply["errorCode"])
    assertEquals("771234567", reply["phone"])
    assertEquals(
      listOf(mapOf("phone" to "771234567", "source" to "live-scanner", "method" to "native-live", "score" to 300)),
      reply["matches"]
    )
    assertEquals("771 234 567", reply["rawText"])
    assertTrue("durationMs ${reply["durationMs"]}", (reply["durationMs"] as Long) in 1L until 20000L)
    assertEquals("live-scanner", reply["source"])

    showCamera("+967 73 123 4567")
    val international = reply(host.call(module, "startScannerAsync", mapOf("timeoutMs" to 20000)))
    assertEquals(true, international["ok"])
    assertEquals("731234567", international["phone"])
    assertEquals(listOf(300), (international["matches"] as List<*>).map { (it as Map<*, *>)["score"] })
  }

  @Test
  fun numberOutsideTheFrameOrBlankPictureTimesOut() {
    val host = Host()
    // A number printed above the band is read by the recognizer but not taken; a blank picture has nothing.
    for (text in listOf("771 234 567", null)) {
      showCamera(text, centerY = 200)
      val reply = assertEnded(host.call(module, "startScannerAsync", mapOf("timeoutMs" to 4000)), "NO_PHONE_FOUND")
      assertEquals(emptyList<Any>(), reply["matches"])
      assertEquals("", reply["rawText"])
      assertTrue("durationMs ${reply["durationMs"]}", (reply["durationMs"] as Long) >= 4000L)
    }
  }

  @Test
  fun screenShowsOptionsZoomsLowersExposureAndCancels() {
    val host = Host()
    showCamera(null, background = 255)
    val call = host.start(module, "startScannerAsync", mapOf("title" to "Scan the number", "hint" to "Keep it in the frame"))
    val controller = host.launched()!!
    val screen = controller.get()
    host.idle()

    assertNotNull(textView(screen, "Scan the number"))
    assertNotNull(textView(screen, "Keep it in the frame"))
    val all = views(screen.window.decorView)
    val preview = all.filterIsInstance<PreviewView>().single()
    val overlay = all.filterIsInstance<ScanOverlayView>().single()
    val root = preview.parent as ViewGroup
    assertTrue(overlay.parent === root && root.indexOfChild(overlay) > root.indexOfChild(preview))

    val camera = camera(screen)
    val zoomLabel = textView(screen, "1x")
    assertEquals(1f, camera.cameraInfo.zoomState.value!!.zoomRatio)
    for ((button, label, ratio) in listOf(Triple("+", "1.5x", 1.5f), Triple("+", "2x", 2f), Triple("−", "1.5x", 1.5f))) {
      textView(screen, button).performClick()
      assertEquals(label, zoomLabel.text.toString())
      assertEquals(ratio, camera.cameraInfo.zoomState.value!!.zoomRatio)
    }

    // The very bright frame lowers the exposure index once the analyzer has measured it.
    val exposure = camera.cameraInfo.exposureState
    val deadline = System.currentTimeMillis() + 3000
    while (exposure.exposureCompensationIndex == 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      host.idle()
    }
    assertEquals(-2, exposure.exposureCompensationIndex)

    textView(screen, "إغلاق").performClick()
    host.finish(controller)
    assertEnded(call, "SCANNER_CANCELLED", cancelled = true)

    val back = host.start(module, "startScannerAsync", emptyMap<String, Any?>())
    val backController = host.launched()!!
    backController.get().onBackPressed()
    host.finish(backController)
    assertEnded(back, "SCANNER_CANCELLED", cancelled = true)
  }

  @Test
  fun refusedCameraPermissionEndsTheScan() {
    val host = Host(grantCamera = false)
    val call = host.start(module, "startScannerAsync", mapOf("timeoutMs" to 4000))
    val controller = host.launched()!!
    val request = shadowOf(controller.get()).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    host.finish(controller)
    assertEnded(call, "CAMERA_PERMISSION_DENIED")
  }

  @Test
  fun busyNoActivityAndDestroyedReject() {
    val host = Host()
    host.currentActivity = null
    assertEquals("ERR_NO_ACTIVITY", host.start(module, "startScannerAsync", emptyMap<String, Any?>()).code)
    host.currentActivity = host.activity

    val first = host.start(module, "startScannerAsync", emptyMap<String, Any?>())
    assertTrue(!first.settled)
    assertEquals("ERR_SCANNER_BUSY", host.start(module, "startScannerAsync", emptyMap<String, Any?>()).code)
    assertTrue(!first.settled)
    host.appContext.onDestroy()
    assertEquals("ERR_SCANNER_DESTROYED", first.code)
  }
}
