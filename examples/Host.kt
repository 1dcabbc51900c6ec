package examples

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.jar.JarFile
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

/**
 * The host app, as Expo runs it on a phone: it creates the modules that expo-module.config.json
 * registers, calls their functions by name, runs the activities they start until they finish and
 * forwards the results back.
 */
class Host(grantCamera: Boolean = true) {
  /** A call's reply: the resolved value, or the rejection's code and message. */
  class Call(val module: String, val function: String) {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
  }

  val application: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  var currentActivity: Activity? = activity
  val appContext = AppContext(application, object : ActivityProvider {
    override val currentActivity get() = this@Host.currentActivity
  })
  private val requestCodes = mutableMapOf<Activity, Int>()

  init {
    AndroidKeyStoreProvider.install()
    if (grantCamera) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    // The system's download provider numbers downloads from 1, Robolectric's shadow from 0.
    ReflectionHelpers.setStaticField(ShadowDownloadManager::class.java, "queueCounter", 0L)
    // This app as a phone has it installed: versionCode 1, signed by the certificate in app-signer.pem.
    val signer = File("examples/app-signer.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
    shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).apply {
      longVersionCode = 1
      signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.encoded))) }
    }
    val config = JSONObject(File("expo-module.config.json").readText())
    val modules = config.getJSONObject("android").getJSONArray("modules")
    for (index in 0 until modules.length()) {
      appContext.register(Class.forName(modules.getString(index)).getDeclaredConstructor().newInstance() as Module)
    }
  }

  /** Calls a function and returns at once; the reply may come later. */
  fun start(module: String, function: String, vararg args: Any?): Call {
    val call = Call(module, function)
    appContext.callFunction(module, function, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        call.value = value
        call.settled = true
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        call.code = code
        call.message = message
        call.settled = true
      }
    })
    idle()
    return call
  }

  /** Calls a function, runs any activity it starts until that finishes, and returns the reply. */
  fun call(module: String, function: String, vararg args: Any?): Call {
    val call = start(module, function, *args)
    launched()?.let { finish(it) }
    return call
  }

  /** Creates and shows the next activity started for a result, as the system would; a system screen (no component) is left to the system. */
  fun launched(): ActivityController<Activity>? {
    val started = shadowOf(activity).nextStartedActivityForResult ?: return null
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(started.intent.component?.className ?: return null) as Class<Activity>
    val controller = Robolectric.buildActivity(type, started.intent).setup()
    requestCodes[controller.get()] = started.requestCode
    return controller
  }

  /** Lets the activity run, frames and timers alike, until it finishes; then hands its result back. */
  fun finish(controller: ActivityController<Activity>, limit: Duration = Duration.ofMinutes(3)) {
    val shown = controller.get()
    var waited = Duration.ZERO
    while (!shown.isFinishing && waited < limit) {
      Thread.sleep(STEP.toMillis())
      idle(STEP)
      waited += STEP
    }
    controller.pause().stop().destroy()
    val result = shadowOf(shown)
    appContext.onActivityResult(activity, requestCodes.remove(shown) ?: -1, result.resultCode, result.resultIntent)
  }

  /** The download service's part: places the file where the request asked for it and marks it done; then the package manager can read it. */
  fun finishDownload(downloadId: Long, file: File) {
    val request = shadowOf(application.getSystemService(DownloadManager::class.java)).getRequest(downloadId)
    val download = shadowOf(request)
    val placed = File(download.destination.path!!)
    file.copyTo(placed, overwrite = true)
    download.totalSize = file.length()
    download.bytesSoFar = file.length()
    download.status = DownloadManager.STATUS_SUCCESSFUL
    readArchive(placed)
  }

  /**
   * The package manager's archive reader, which Robolectric lacks for signed APKs: its
   * getPackageArchiveInfo asked for signers answers null for a v1-signed APK (StrictJarFile's
   * natives are missing) and throws for a v2 one (its mapped-file reader can't run on the JDK).
   * Android's parser reads the manifest, the JDK verifies the v1 signature; an archive that fails
   * either stays unreadable, as on a phone.
   */
  private fun readArchive(file: File) {
    val info = application.packageManager.getPackageArchiveInfo(file.absolutePath, 0) ?: return
    val signers = try {
      JarFile(file).use { jar ->
        jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
          jar.getInputStream(entry).use { it.readBytes() }
          entry.codeSigners.orEmpty().map { it.signerCertPath.certificates[0] }.toSet()
        }.distinct().singleOrNull()?.takeIf { it.isNotEmpty() }
      }
    } catch (e: Exception) {
      null
    } ?: return
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray()) }
    shadowOf(application.packageManager).setPackageArchiveInfo(file.absolutePath, info)
  }

  fun idle(duration: Duration = Duration.ZERO) {
    shadowOf(Looper.getMainLooper()).idleFor(duration)
  }

  companion object {
    private val STEP: Duration = Duration.ofMillis(50)

    /** Turns JSON into what JS hands a module: maps, lists, strings, numbers, booleans, null. */
    fun fromJson(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }

    fun toJson(call: Call): JSONObject = JSONObject()
      .put("module", call.module)
      .put("function", call.function)
      .apply {
        if (!call.settled) {
          put("pending", true)
        } else if (call.code != null) {
          put("rejected", JSONObject().put("code", call.code).put("message", call.message))
        } else {
          put("reply", JSONObject.wrap(call.value))
        }
      }
  }
}
