/*
 * Exposes an Expo native module that downloads an update APK with Android's DownloadManager,
 * checks it against the installed app and passes it to the system installer. JavaScript calls
 * enqueueAsync to start a download and gets an id back. It then polls queryAsync with that id and
 * calls installAsync, which validates the package name, signers and version code before it starts
 * an install intent. The calls that enqueue or delete downloads share one lock. Before each
 * enqueue, removeStaleDownloads deletes the download entries and APK files this module made
 * earlier. A file counts as the module's own only by its name prefix and its folder.
 */
package apkdownloader

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import java.io.File
import java.util.Locale
import java.util.UUID

class ApkDownloaderModule : Module() {
  /**
   * Monitor for enqueueAsync, cancelAsync and cleanupAsync, so that a cleanup cannot delete a
   * download another of these calls is enqueuing at the same moment. The read-only functions do
   * not take it.
   */
  private val lock = Any()

  override fun definition() = ModuleDefinition {
    Name("RalreZaApkDownloader")

    AsyncFunction("isAvailableAsync") { true }

    // canRequestPackageInstalls is true on any SDK below O, where this module never asks for the
    // per-app permission.
    AsyncFunction("getCapabilitiesAsync") {
      val context = requireContext()
      mapOf(
        "ok" to true,
        "sdkInt" to Build.VERSION.SDK_INT,
        "packageName" to context.packageName,
        "canRequestPackageInstalls" to canInstallApks(context),
        "requestInstallPackagesDeclared" to true,
        "installerAvailable" to hasApkInstaller(context)
      )
    }

    AsyncFunction("enqueueAsync") { options: Map<String, Any?> ->
      synchronized(lock) {
        val context = requireContext()
        val url = getStringOption(options, "url", "").trim()
        // A title or description that is missing or blank falls back to the default text, and so
        // does an explicit empty string.
        val title = getStringOption(options, "title", "Acme Store Update").ifBlank { "Acme Store Update" }
        val description = getStringOption(
          options,
          "description",
          "تنزيل تحديث Acme Store"
        ).ifBlank { "تنزيل تحديث Acme Store" }

        if (!isHttpsApkUrl(url)) {
          throw IllegalArgumentException("رابط APK غير صالح")
        }

        // With keepDownloadId = null nothing is spared, so every earlier module download entry and
        // APK file is deleted before the new one is queued.
        removeStaleDownloads(context, keepDownloadId = null)

        // The random UUID gives each download its own file name, and the name keeps the prefix and
        // ".apk" suffix that isApkFileName requires. Without them the file would later be treated
        // as foreign and reported as missing.
        val fileName = "acme-store-update-${UUID.randomUUID()}.apk"
        val request = DownloadManager.Request(Uri.parse(url)).apply {
          setTitle(title)
          setDescription(description)
          setMimeType(APK_MIME)
          // Asks for an unencoded body, so the bytes saved on disk are the APK itself and their
          // length can be compared with the reported total in validateDownloadedApk.
          addRequestHeader("Accept-Encoding", "identity")
          setAllowedOverMetered(true)
          setAllowedOverRoaming(true)
          setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          // This folder must stay the same one isOwnApkFile compares against. A file stored
          // anywhere else fails resolveDownloadedFile.
          setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            fileName
          )
        }

        // The id is returned as a string, and the other functions accept it back either as a
        // number or as a numeric string through getLongOption.
        val downloadId = getDownloadManager(context).enqueue(request)
        mapOf(
          "ok" to true,
          "downloadId" to downloadId.toString(),
          "status" to "pending",
          "fileName" to fileName
        )
      }
    }

    AsyncFunction("queryAsync") { options: Map<String, Any?> ->
      val context = requireContext()
      val downloadId = getLongOption(options, "downloadId", -1L)
      queryDownload(context, downloadId)
    }

    AsyncFunction("validateAsync") { options: Map<String, Any?> ->
      val context = requireContext()
      val downloadId = getLongOption(options, "downloadId", -1L)
      validateDownloadedApk(context, downloadId)
    }

    AsyncFunction("installAsync") { options: Map<String, Any?> ->
      val context = requireContext()
      val downloadId = getLongOption(options, "downloadId", -1L)
      launchApkInstaller(context, downloadId)
    }

    AsyncFunction("openUnknownSourcesSettingsAsync") {
      val context = requireContext()
      openUnknownSourcesSettings(context)
    }

    AsyncFunction("cancelAsync") { options: Map<String, Any?> ->
      synchronized(lock) {
        val context = requireContext()
        val downloadId = getLongOption(options, "downloadId", -1L)
        // An id of zero or less removes no entry, so "removed" is 0. The cleanup below still runs
        // and deletes every module APK.
        val removed = if (downloadId > 0) {
          getDownloadManager(context).remove(downloadId)
        } else {
          0
        }
        val cleanup = removeStaleDownloads(context, keepDownloadId = null)
        mapOf(
          "ok" to true,
          "removed" to removed,
          "removedFiles" to cleanup.removedFiles,
          "freedBytes" to cleanup.freedBytes
        )
      }
    }

    AsyncFunction("cleanupAsync") { options: Map<String, Any?> ->
      synchronized(lock) {
        val context = requireContext()
        // A keepDownloadId that is missing, unparsable or not positive becomes null, and then
        // nothing is kept.
        val keepDownloadId = getLongOption(options, "keepDownloadId", -1L).takeIf { it > 0L }
        val cleanup = removeStaleDownloads(context, keepDownloadId)
        mapOf(
          "ok" to true,
          "removedFiles" to cleanup.removedFiles,
          "freedBytes" to cleanup.freedBytes,
          "keptDownloadId" to (keepDownloadId?.toString() ?: ""),
          "keptFile" to (cleanup.keptFile ?: "")
        )
      }
    }
  }

  /**
   * Prefers the React context and falls back to the current activity. If neither exists, every
   * function that needs a context fails with IllegalStateException.
   */
  private fun requireContext(): Context {
    return appContext.reactContext
      ?: appContext.activityProvider?.currentActivity
      ?: throw IllegalStateException("لا يوجد Context نشط")
  }

  private fun getDownloadManager(context: Context): DownloadManager {
    return context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  }

  /**
   * validateApk = false is what validateDownloadedApk and launchApkInstaller pass.
   * validateDownloadedApk calls back into this method, so the flag stops the two from recursing
   * into each other.
   */
  private fun queryDownload(
    context: Context,
    downloadId: Long,
    validateApk: Boolean = true
  ): Map<String, Any?> {
    // Ids of zero or less come from the -1 fallback of getLongOption, and they never reach
    // DownloadManager.
    if (downloadId <= 0L) return missingDownloadStatus(downloadId)

    val manager = getDownloadManager(context)
    val query = DownloadManager.Query().setFilterById(downloadId)
    manager.query(query)?.use { cursor ->
      if (!cursor.moveToFirst()) return missingDownloadStatus(downloadId)

      val status = cursor.getIntColumn(DownloadManager.COLUMN_STATUS)
      val reason = cursor.getIntColumn(DownloadManager.COLUMN_REASON)
      val bytesDownloaded = cursor.getLongColumn(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
      val totalBytes = cursor.getLongColumn(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
      val localUri = cursor.getStringColumn(DownloadManager.COLUMN_LOCAL_URI)
      // The file is resolved only through COLUMN_LOCAL_URI and the ownership rules, so a
      // successful download stored elsewhere or under another name yields null here.
      val localFile = resolveDownloadedFile(context, downloadId, localUri)
      // A finished download whose own APK file can no longer be found is reported as missing.
      val missingContent = status == DownloadManager.STATUS_SUCCESSFUL &&
        localFile == null
      // Checking missingContent first overrides STATUS_SUCCESSFUL. Such a download reports
      // "missing" and exists=false while "ok" stays true.
      val statusName = when {
        missingContent -> "missing"
        status == DownloadManager.STATUS_PENDING -> "pending"
        status == DownloadManager.STATUS_RUNNING -> "downloading"
        status == DownloadManager.STATUS_PAUSED -> "paused"
        status == DownloadManager.STATUS_SUCCESSFUL -> "completed"
        status == DownloadManager.STATUS_FAILED -> "failed"
        else -> "unknown"
      }
      // The content URI is filled in only for "completed", and it is "" for every other state,
      // including "missing".
      val contentUri = if (statusName == "completed") {
        manager.getUriForDownloadedFile(downloadId)?.toString() ?: ""
      } else {
        ""
      }
      val validation = if (statusName == "completed" && validateApk) {
        validateDownloadedApk(context, downloadId, localFile)
      } else {
        null
      }

      return mapOf(
        "ok" to true,
        "exists" to (statusName != "missing"),
        "downloadId" to downloadId.toString(),
        "status" to statusName,
        "statusCode" to status,
        "reason" to reason,
        "reasonText" to failureReason(status, reason),
        "bytesDownloaded" to bytesDownloaded,
        "totalBytes" to totalBytes,
        "localUri" to localUri,
        "contentUri" to contentUri,
        "fileName" to (localFile?.name ?: "acme-store-update.apk"),
        "apkValidation" to validation
      )
    }

    // Reached when DownloadManager returns a null cursor.
    return missingDownloadStatus(downloadId)
  }

  /**
   * Unlike a found download, this map has "ok" = false and no fileName, statusCode or totalBytes
   * beyond zero.
   */
  private fun missingDownloadStatus(downloadId: Long): Map<String, Any?> {
    return mapOf(
      "ok" to false,
      "exists" to false,
      "status" to "missing",
      "downloadId" to downloadId.toString(),
      "bytesDownloaded" to 0L,
      "totalBytes" to 0L,
      "reason" to 0,
      "reasonText" to "missing",
      "contentUri" to "",
      "localUri" to "",
      "apkValidation" to null
    )
  }

  /**
   * failureReason uses it for any status other than paused or failed, for example STATUS_RUNNING
   * gives "downloading".
   */
  private fun statusName(status: Int): String = when (status) {
    DownloadManager.STATUS_PENDING -> "pending"
    DownloadManager.STATUS_RUNNING -> "downloading"
    DownloadManager.STATUS_PAUSED -> "paused"
    DownloadManager.STATUS_SUCCESSFUL -> "completed"
    DownloadManager.STATUS_FAILED -> "failed"
    else -> "unknown"
  }

  /**
   * Any non-null value is turned into text with toString, so a number 5 becomes "5". Only an
   * absent or null key yields the fallback.
   */
  private fun getStringOption(
    options: Map<String, Any?>,
    key: String,
    fallback: String
  ): String = options[key]?.toString() ?: fallback

  /**
   * A Number is truncated to Long, so 12.9 gives 12, and the string "42" gives 42. Anything else,
   * such as "abc", a blank string or a boolean, gives the fallback.
   */
  private fun getLongOption(
    options: Map<String, Any?>,
    key: String,
    fallback: Long
  ): Long = (options[key] as? Number)?.toLong()
    ?: (options[key] as? String)?.toLongOrNull()
    ?: fallback

  private fun isHttpsApkUrl(value: String): Boolean {
    val url = value.lowercase(Locale.ROOT)
    return url.startsWith("https://") &&
      (url.endsWith(".apk") || url.contains(".apk?"))
  }

  /**
   * On SDKs below O there is no per-app permission for installing unknown apps, so the answer is
   * true there.
   */
  private fun canInstallApks(context: Context): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      context.packageManager.canRequestPackageInstalls()
  }

  /**
   * Builds a probe VIEW intent with the APK MIME type and reports whether any activity resolves
   * for it. Nothing is started.
   */
  private fun hasApkInstaller(context: Context): Boolean {
    val probe = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(
        Uri.parse("content://downloads/public_downloads/1"),
        APK_MIME
      )
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return context.packageManager
      .queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)
      .isNotEmpty()
  }

  /**
   * Both early returns report alreadyAllowed = true without opening anything.
   */
  private fun openUnknownSourcesSettings(context: Context): Map<String, Any?> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return mapOf("ok" to true, "opened" to false, "alreadyAllowed" to true)
    }

    if (context.packageManager.canRequestPackageInstalls()) {
      return mapOf("ok" to true, "opened" to false, "alreadyAllowed" to true)
    }

    // The first intent opens this app's own unknown-sources page. The general security settings
    // serve as the fallback if it cannot start.
    val intents = listOf(
      Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}")
      ),
      Intent(Settings.ACTION_SECURITY_SETTINGS)
    )

    for (intent in intents) {
      // NEW_TASK is needed because the context may be the application context and not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(intent)
        return mapOf("ok" to true, "opened" to true, "alreadyAllowed" to false)
      } catch (e: Exception) {
        continue
      }
    }

    return mapOf("ok" to false, "opened" to false, "alreadyAllowed" to false)
  }

  /**
   * The checks run in a fixed order, and the first one that fails returns its code: download not
   * completed, then APK validation, then install permission, then content URI. Only after all of
   * them pass are intents tried.
   */
  private fun launchApkInstaller(context: Context, downloadId: Long): Map<String, Any?> {
    val download = queryDownload(context, downloadId, validateApk = false)
    if (download["status"] != "completed") {
      return mapOf(
        "ok" to false,
        "launched" to false,
        "code" to "download_not_completed",
        "requiresPermission" to false
      )
    }

    // This runs the full validation, which queries the download again; the query above skipped
    // validation.
    val validation = validateDownloadedApk(context, downloadId)
    if (validation["validForInstall"] != true) {
      return mapOf(
        "ok" to false,
        "launched" to false,
        "code" to (validation["code"] ?: "apk_validation_failed"),
        "requiresPermission" to false,
        "validation" to validation
      )
    }

    if (!canInstallApks(context)) {
      return mapOf(
        "ok" to false,
        "launched" to false,
        "code" to "unknown_sources_permission_required",
        "requiresPermission" to true,
        "validation" to validation
      )
    }

    // DownloadManager supplies this content URI, so the installer reads the file through it and
    // not through a file path.
    val contentUri = getDownloadManager(context).getUriForDownloadedFile(downloadId)
      ?: return mapOf(
        "ok" to false,
        "launched" to false,
        "code" to "download_content_uri_missing",
        "requiresPermission" to false,
        "validation" to validation
      )

    var lastErrorType = ""
    // ACTION_VIEW is tried first and ACTION_INSTALL_PACKAGE second. The first startActivity that
    // does not throw returns success.
    for (action in listOf(Intent.ACTION_VIEW, Intent.ACTION_INSTALL_PACKAGE)) {
      val installIntent = Intent(action).apply {
        setDataAndType(contentUri, APK_MIME)
        addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        clipData = ClipData.newRawUri("Acme Store update", contentUri)
      }

      // Give read access on the APK to every activity that can handle the intent.
      context.packageManager.queryIntentActivities(
        installIntent,
        PackageManager.MATCH_DEFAULT_ONLY
      ).mapNotNull { it.activityInfo?.packageName }
        .forEach { packageName ->
          runCatching {
            context.grantUriPermission(
              packageName,
              contentUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
          }
        }

      try {
        context.startActivity(installIntent)
        return mapOf(
          "ok" to true,
          "launched" to true,
          "code" to "installer_launched",
          "requiresPermission" to false,
          "validation" to validation
        )
      } catch (error: Exception) {
        // Only the simple class name of the last failure is kept and reported as errorType.
        lastErrorType = error::class.java.simpleName
      }
    }

    return mapOf(
      "ok" to false,
      "launched" to false,
      "code" to "apk_installer_unavailable",
      "requiresPermission" to false,
      "errorType" to lastErrorType,
      "validation" to validation
    )
  }

  /**
   * Builds the reason text that queryDownload reports. A failed download with an unlisted reason,
   * such as 1234, gives "failed_1234".
   */
  private fun failureReason(status: Int, reason: Int): String {
    return when {
      status == DownloadManager.STATUS_PAUSED -> when (reason) {
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "queued_for_wifi"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "waiting_for_network"
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "waiting_to_retry"
        else -> "paused"
      }
      status == DownloadManager.STATUS_FAILED -> when (reason) {
        DownloadManager.ERROR_CANNOT_RESUME -> "cannot_resume"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "device_not_found"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "file_already_exists"
        DownloadManager.ERROR_FILE_ERROR -> "file_error"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "http_data_error"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "insufficient_space"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "too_many_redirects"
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "unhandled_http_code"
        DownloadManager.ERROR_UNKNOWN -> "unknown"
        else -> "failed_$reason"
      }
      else -> statusName(status)
    }
  }

  /**
   * Returns the download's file only if it passes isValidDownloadFile, and otherwise null.
   */
  private fun resolveDownloadedFile(
    context: Context,
    downloadId: Long,
    localUri: String = ""
  ): File? {
    if (downloadId <= 0L) return null

    // The localUri the caller already read is tried first. With the default "" parseLocalFile
    // gives null, so the manager is queried here.
    parseLocalFile(localUri)?.let { file ->
      if (file.isValidDownloadFile(context)) return file
    }

    val query = DownloadManager.Query().setFilterById(downloadId)
    return getDownloadManager(context).query(query)?.use { cursor ->
      if (!cursor.moveToFirst()) return null
      parseLocalFile(cursor.getStringColumn(DownloadManager.COLUMN_LOCAL_URI))
        ?.takeIf { it.isValidDownloadFile(context) }
    }
  }

  /**
   * Each check returns at its first failure with its own code. The order is file present and
   * non-empty, download completed, sizes consistent, archive readable, installed package readable,
   * same package name, both signer sets present and matching, and finally a strictly higher
   * version code.
   */
  private fun validateDownloadedApk(
    context: Context,
    downloadId: Long,
    resolvedFile: File? = null
  ): Map<String, Any?> {
    val file = resolvedFile ?: resolveDownloadedFile(context, downloadId)
    if (file == null || !file.exists() || !file.isFile || file.length() <= 0L) {
      return buildValidationResult(
        valid = false,
        code = "apk_file_missing",
        file = file
      )
    }

    // This query passes validateApk = false, so it does not call back into this method.
    val status = queryDownload(context, downloadId, validateApk = false)
    if (status["status"] != "completed") {
      return buildValidationResult(
        valid = false,
        code = "download_not_completed",
        file = file
      )
    }

    val totalBytes = (status["totalBytes"] as? Number)?.toLong() ?: -1L
    val bytesDownloaded = (status["bytesDownloaded"] as? Number)?.toLong() ?: -1L
    // A total of zero or less means the size is unknown, and then this check is skipped. For
    // example, with a total of 5,000,000 and a file of 4,900,000 bytes the result is
    // apk_incomplete.
    if (totalBytes > 0L && (file.length() != totalBytes || bytesDownloaded != totalBytes)) {
      return buildValidationResult(
        valid = false,
        code = "apk_incomplete",
        file = file
      )
    }

    val packageManager = context.packageManager
    val archive = ApkInspector.readArchive(packageManager, file)
    // A null packageInfo from ApkInspector.readArchive ends validation as apk_unreadable.
    val archiveInfo = archive.packageInfo ?: return buildValidationResult(
      valid = false,
      code = "apk_unreadable",
      file = file
    )
    val installed = ApkInspector.readInstalled(packageManager, context.packageName)
    val installedInfo = installed.packageInfo ?: return buildValidationResult(
      valid = false,
      code = "installed_package_unreadable",
      file = file,
      archive = archiveInfo
    )

    if (archiveInfo.packageName != context.packageName) {
      return buildValidationResult(
        valid = false,
        code = "package_mismatch",
        file = file,
        archive = archiveInfo,
        installed = installedInfo,
        signatureMatches = false
      )
    }

    // An empty signer list on either side is reported as unreadable before any comparison. In that
    // case signatureMatches stays null and is not false.
    val signatureCode = when {
      installed.signers.isEmpty() -> "installed_signature_unreadable"
      archive.signers.isEmpty() -> "archive_signature_unreadable"
      !ApkInspector.signaturesMatch(installed, archive) -> "signature_mismatch"
      else -> "ok"
    }
    if (signatureCode != "ok") {
      return buildValidationResult(
        valid = false,
        code = signatureCode,
        file = file,
        archive = archiveInfo,
        installed = installedInfo,
        signatureMatches = if (signatureCode == "signature_mismatch") false else null,
        installedProof = installed,
        archiveProof = archive
      )
    }

    // The version must be strictly greater. Equal codes, such as 120 and 120, also fail as
    // version_not_newer.
    if (getVersionCode(archiveInfo) <= getVersionCode(installedInfo)) {
      return buildValidationResult(
        valid = false,
        code = "version_not_newer",
        file = file,
        archive = archiveInfo,
        installed = installedInfo,
        signatureMatches = true,
        installedProof = installed,
        archiveProof = archive
      )
    }

    return buildValidationResult(
      valid = true,
      code = "ok",
      file = file,
      archive = archiveInfo,
      installed = installedInfo,
      signatureMatches = true,
      installedProof = installed,
      archiveProof = archive
    )
  }

  /**
   * Every key is present in every result. Fields without data become "", 0, "unavailable" or null,
   * so callers can read the map without checking for keys.
   */
  private fun buildValidationResult(
    valid: Boolean,
    code: String,
    file: File?,
    archive: PackageInfo? = null,
    installed: PackageInfo? = null,
    signatureMatches: Boolean? = null,
    installedProof: PackageProof? = null,
    archiveProof: PackageProof? = null
  ): Map<String, Any?> {
    return mapOf(
      "validForInstall" to valid,
      "sdkInt" to Build.VERSION.SDK_INT,
      "installedReadMode" to (installedProof?.readMode ?: "unavailable"),
      "archiveReadMode" to (archiveProof?.readMode ?: "unavailable"),
      "installedSignerCount" to (installedProof?.signers?.size ?: 0),
      "archiveSignerCount" to (archiveProof?.signers?.size ?: 0),
      "code" to code,
      "fileSize" to (file?.length()?.coerceAtLeast(0L) ?: 0L),
      "packageName" to (archive?.packageName ?: ""),
      "expectedPackageName" to (installed?.packageName ?: ""),
      "versionCode" to (archive?.let { getVersionCode(it) } ?: 0L),
      "currentVersionCode" to (installed?.let { getVersionCode(it) } ?: 0L),
      "versionName" to (archive?.versionName ?: ""),
      "signatureMatches" to signatureMatches
    )
  }

  /**
   * From P onward longVersionCode is used, which includes the major version. Older SDKs widen the
   * int versionCode.
   */
  private fun getVersionCode(info: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      info.versionCode.toLong()
    }
  }

  /**
   * Requires an existing regular file. A directory, or a path that does not exist, fails here even
   * when its name and folder match.
   */
  private fun File.isValidDownloadFile(context: Context): Boolean =
    isFile && isOwnApkFile(context, this)

  // Only APKs named by this module and stored directly in its downloads folder count as its own.
  private fun isOwnApkFile(context: Context, file: File?): Boolean {
    // Canonical paths make the parent check hold through symlinks or ".." segments. The file must
    // sit directly in the folder, so a subfolder fails. Any error while resolving the path counts
    // as not owned.
    return try {
      file != null &&
        isApkFileName(file.name) &&
        file.canonicalFile.parentFile == context.getExternalFilesDir(
          Environment.DIRECTORY_DOWNLOADS
        )?.canonicalFile
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * The case-insensitive prefix must match one of the two module prefixes. The suffix may be
   * ".apk", contain ".apk.", or be ".part", so partial files also match.
   */
  private fun isApkFileName(name: String): Boolean {
    val lower = name.lowercase(Locale.ROOT)
    return (lower.startsWith("acme-store") || lower.startsWith("acmestore")) &&
      (lower.endsWith(".apk") || lower.contains(".apk.") || lower.endsWith(".part"))
  }

  private fun parseLocalFile(value: String): File? {
    if (value.isBlank()) return null
    return try {
      val uri = Uri.parse(value)
      when (uri.scheme?.lowercase(Locale.ROOT)) {
        "file" -> uri.path?.let { File(it) }
        null, "" -> File(value)
        else -> null
      }
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * There are two passes. The first removes DownloadManager entries whose local file is one of the
   * module's own. The second deletes matching files still left in the Downloads files folder and
   * in the external files root. The download being kept survives both passes.
   */
  private fun removeStaleDownloads(
    context: Context,
    keepDownloadId: Long?
  ): CleanupResult {
    // The ids are collected while the cursor is open. Removal starts only after use has closed the
    // cursor.
    val toRemove = mutableListOf<Long>()
    getDownloadManager(context).query(DownloadManager.Query())?.use { cursor ->
      while (cursor.moveToNext()) {
        val id = cursor.getLongColumn(DownloadManager.COLUMN_ID)
        val localFile = parseLocalFile(cursor.getStringColumn(DownloadManager.COLUMN_LOCAL_URI))
        if (id != keepDownloadId && isOwnApkFile(context, localFile)) {
          toRemove += id
        }
      }
    }

    toRemove.forEach { id ->
      getDownloadManager(context).remove(id)
    }

    // The kept file is resolved after the removals, which succeed because its entry was excluded
    // from toRemove.
    val keepFile = keepDownloadId?.let { resolveDownloadedFile(context, it) }
    val keepPath = keepFile?.canonicalPath
    var removedCount = 0
    var freedBytes = 0L
    val directories = linkedSetOf<File>()
    // The linked set drops a duplicate folder and keeps the Downloads folder first.
    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let(directories::add)
    context.getExternalFilesDir(null)?.let(directories::add)

    directories.forEach { directory ->
      directory.listFiles()?.forEach { file ->
        if (!file.isFile || !isApkFileName(file.name)) return@forEach
        // If the canonical path cannot be found, the absolute path is used, which may then fail to
        // match keepPath and let the file be deleted.
        val canonicalPath = try {
          file.canonicalPath
        } catch (e: Throwable) {
          file.absolutePath
        }
        if (keepPath != null && canonicalPath == keepPath) return@forEach

        // The size is read before deletion. Only files that are actually deleted add to freedBytes
        // and removedCount.
        val size = file.length().coerceAtLeast(0L)
        val deleted = try {
          file.delete()
        } catch (e: Throwable) {
          false
        }
        if (deleted) {
          removedCount += 1
          freedBytes += size
        }
      }
    }

    return CleanupResult(
      removedFiles = removedCount,
      freedBytes = freedBytes,
      keptFile = keepFile?.absolutePath
    )
  }

  /**
   * These cursor helpers return "", 0 or 0L when a column is absent. The string helper also maps a
   * null cell to "".
   */
  private fun android.database.Cursor.getStringColumn(column: String): String {
    val index = getColumnIndex(column)
    return if (index >= 0) getString(index) ?: "" else ""
  }

  private fun android.database.Cursor.getIntColumn(column: String): Int {
    val index = getColumnIndex(column)
    return if (index >= 0) getInt(index) else 0
  }

  private fun android.database.Cursor.getLongColumn(column: String): Long {
    val index = getColumnIndex(column)
    return if (index >= 0) getLong(index) else 0L
  }

  companion object {
    /**
     * This MIME type is used for the download request, the installer probe and the install
     * intents.
     */
    private const val APK_MIME = "application/vnd.android.package-archive"
  }

  /**
   * keptFile is the absolute path of the file that was spared, or null when nothing was kept or it
   * could not be resolved.
   */
  private data class CleanupResult(
    val removedFiles: Int,
    val freedBytes: Long,
    val keptFile: String?
  )
}
