package apkdownloader

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import examples.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkDownloaderModuleTest {
  private lateinit var host: Host

  @Before
  fun start() {
    host = Host()
  }

  @Test
  fun availableWithCapabilities() {
    assertEquals(true, host.call(MODULE, "isAvailableAsync").value)
    val capabilities = call("getCapabilitiesAsync")
    assertEquals(35, capabilities["sdkInt"])
    assertEquals("com.ralreza.app", capabilities["packageName"])
    assertEquals(false, capabilities["canRequestPackageInstalls"])
    assertEquals(true, capabilities["requestInstallPackagesDeclared"])
  }

  @Test
  fun enqueueGivesPendingDownloadInDownloadsFolderAndRemovesEarlierOnes() {
    val first = call("enqueueAsync", mapOf("url" to URL))
    assertEquals("1", first["downloadId"])
    assertEquals("pending", first["status"])
    val name = first["fileName"] as String
    assertTrue(name, Regex("acme-store-update-[0-9a-f-]{36}\\.apk").matches(name))
    val downloads = host.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    assertEquals(File(downloads, name).path, request("1").destination.path)

    assertEquals("2", call("enqueueAsync", mapOf("url" to URL))["downloadId"])
    assertEquals("missing", query("1")["status"])
  }

  @Test
  fun enqueueRefusesLinkThatIsNotHttpsApk() {
    val refused = host.call(MODULE, "enqueueAsync", mapOf("url" to "http://updates.example.invalid/app.apk"))
    assertEquals("رابط APK غير صالح", refused.message)
  }

  @Test
  fun queryMapsPendingFailedAndUnknownDownloads() {
    val id = enqueue()
    request(id).status = DownloadManager.STATUS_PENDING
    assertEquals("pending", query(id)["status"])

    request(id).status = DownloadManager.STATUS_FAILED
    val failed = query(id)
    assertEquals("failed", failed["status"])
    // Robolectric's download cursor answers reason 0, which the module names failed_0.
    assertEquals("failed_0", failed["reasonText"])

    val unknown = query("99")
    assertEquals("missing", unknown["status"])
    assertEquals(false, unknown["exists"])
  }

  @Test
  fun finishedNewerBuildOfThisAppBySameSignerIsValid() {
    val id = finished(UPDATE)
    val done = query(id)
    assertEquals("completed", done["status"])
    assertEquals("content://downloads/all_downloads/$id", done["contentUri"])
    assertEquals("ok", (done["apkValidation"] as Map<*, *>)["code"])

    val valid = validate(id)
    assertEquals(true, valid["validForInstall"])
    assertEquals("ok", valid["code"])
    assertEquals(2L, valid["versionCode"])
    assertEquals(1L, valid["currentVersionCode"])
    assertEquals(true, valid["signatureMatches"])
  }

  @Test
  fun validateRefusesOtherPackageOtherSignerAndNoNewerVersion() {
    assertEquals("package_mismatch", validate(finished(OTHER_PACKAGE))["code"])

    val id = finished(UPDATE)
    val installed = shadowOf(host.application.packageManager).getInternalMutablePackageInfo("com.ralreza.app")
    val signingInfo = installed.signingInfo
    installed.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("308201"))) }
    val otherSigner = validate(id)
    assertEquals("signature_mismatch", otherSigner["code"])
    assertEquals(false, otherSigner["signatureMatches"])

    installed.signingInfo = signingInfo
    installed.longVersionCode = 2
    assertEquals("version_not_newer", validate(id)["code"])
  }

  @Test
  fun validateNamesMissingIncompleteAndUnreadableFiles() {
    val missing = finished(UPDATE)
    File(request(missing).destination.path!!).delete()
    assertEquals("apk_file_missing", validate(missing)["code"])

    val incomplete = finished(UPDATE)
    request(incomplete).totalSize = UPDATE.length() + 1
    assertEquals("apk_incomplete", validate(incomplete)["code"])

    val garbage = File.createTempFile("garbage", ".apk").apply { writeText("not an archive") }
    val unreadable = validate(finished(garbage))
    assertEquals("apk_unreadable", unreadable["code"])
    assertEquals(false, unreadable["validForInstall"])
  }

  @Test
  fun installLaunchesInstallerWithReadGrantWhenAllowed() {
    val id = finished(UPDATE)
    shadowOf(host.application.packageManager).setCanRequestPackageInstalls(true)
    val install = call("installAsync", mapOf("downloadId" to id))
    assertEquals("installer_launched", install["code"])
    assertEquals(true, install["launched"])
    val started = shadowOf(host.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("application/vnd.android.package-archive", started.type)
    assertEquals(Uri.parse("content://downloads/all_downloads/$id"), started.data)
    assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun installRefusesUntilDownloadIsFinishedValidAndAllowed() {
    val pending = call("installAsync", mapOf("downloadId" to enqueue()))
    assertEquals("download_not_completed", pending["code"])

    assertEquals("package_mismatch", call("installAsync", mapOf("downloadId" to finished(OTHER_PACKAGE)))["code"])

    val notAllowed = call("installAsync", mapOf("downloadId" to finished(UPDATE)))
    assertEquals("unknown_sources_permission_required", notAllowed["code"])
    assertEquals(true, notAllowed["requiresPermission"])
    assertEquals(false, notAllowed["launched"])
    assertNull(shadowOf(host.application).nextStartedActivity)
  }

  @Test
  fun unknownSourcesSettingsOpenThisPackagesScreenUntilAllowed() {
    assertEquals(true, call("openUnknownSourcesSettingsAsync")["opened"])
    val opened = shadowOf(host.application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals(Uri.parse("package:com.ralreza.app"), opened.data)

    shadowOf(host.application.packageManager).setCanRequestPackageInstalls(true)
    val allowed = call("openUnknownSourcesSettingsAsync")
    assertEquals(true, allowed["alreadyAllowed"])
    assertEquals(false, allowed["opened"])
  }

  @Test
  fun cleanupKeepsKeptDownloadAndCancelRemovesIt() {
    val kept = finished(UPDATE)
    val keptFile = File(request(kept).destination.path!!)
    val stray = File(keptFile.parentFile, "acme-store-old.apk").apply { writeBytes(ByteArray(100)) }
    val partial = File(host.application.getExternalFilesDir(null), "acme-store-update.apk.part").apply { writeBytes(ByteArray(50)) }
    val foreign = File(keptFile.parentFile, "other-app.apk").apply { writeBytes(ByteArray(10)) }

    val cleanup = call("cleanupAsync", mapOf("keepDownloadId" to kept))
    assertEquals(2, cleanup["removedFiles"])
    assertEquals(150L, cleanup["freedBytes"])
    assertEquals(keptFile.path, cleanup["keptFile"])
    assertTrue(keptFile.exists() && foreign.exists())
    assertFalse(stray.exists() || partial.exists())

    val cancel = call("cancelAsync", mapOf("downloadId" to kept))
    assertEquals(1, cancel["removed"])
    assertEquals(1, cancel["removedFiles"])
    assertEquals(UPDATE.length(), cancel["freedBytes"])
    assertFalse(keptFile.exists())
    assertEquals("missing", query(kept)["status"])
  }

  private fun call(function: String, vararg args: Any?): Map<*, *> {
    val call = host.call(MODULE, function, *args)
    assertNull(call.message, call.code)
    return call.value as Map<*, *>
  }

  private fun enqueue() = call("enqueueAsync", mapOf("url" to URL))["downloadId"] as String

  private fun finished(apk: File) = enqueue().also { host.finishDownload(it.toLong(), apk) }

  private fun query(id: String) = call("queryAsync", mapOf("downloadId" to id))

  private fun validate(id: String) = call("validateAsync", mapOf("downloadId" to id))

  private fun request(id: String) =
    shadowOf(shadowOf(host.application.getSystemService(DownloadManager::class.java)).getRequest(id.toLong()))

  companion object {
    const val MODULE = "RalreZaApkDownloader"
    const val URL = "https://updates.example.invalid/acme-store-2.apk?channel=stable"
    val UPDATE = File("examples/update.apk")
    val OTHER_PACKAGE = File("examples/other-package.apk")
  }
}
