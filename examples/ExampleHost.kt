package examples

import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs a file of calls through the host and prints each reply as JSON.
 *
 *   mvn test -Dtest=ExampleHost -Dcalls=examples/calls.json -Dpicture=examples/phone.png
 *
 * An entry is {"module", "function", "args"}, or {"finishDownload": id, "file": path} for the
 * download service finishing a download.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    System.getProperty("picture")?.let { System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, it) }
    val host = Host()
    val calls = JSONArray(File(System.getProperty("calls", "examples/calls.json")).readText())
    for (index in 0 until calls.length()) {
      val entry = calls.getJSONObject(index)
      if (entry.has("finishDownload")) {
        host.finishDownload(entry.getLong("finishDownload"), File(entry.getString("file")))
        println("""{"finishedDownload":${entry.getLong("finishDownload")}}""")
        continue
      }
      val args = Host.fromJson(entry.optJSONArray("args") ?: JSONArray()) as List<*>
      println(Host.toJson(host.call(entry.getString("module"), entry.getString("function"), *args.toTypedArray())))
    }
  }
}
