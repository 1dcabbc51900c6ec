/*
 * Exposes an Expo native module that lets JavaScript queue, poll and cancel APK downloads through
 * Android's DownloadManager. enqueueAsync checks the URL, cleans the file name and returns the
 * system download id as a string. queryAsync and cancelAsync take that id back and turn the
 * system's record into a plain map. No state is kept between calls: each one fetches a Context and
 * the system service again, so the id is the only link between them.
 */
package com.ralreza.apkdownloader

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

class RalreZaApkDownloaderModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RalreZaApkDownloader")

    // Always resolves true, so JavaScript can tell whether the native module is present.
    AsyncFunction("isAvailableAsync") {
      true
    }

    AsyncFunction("enqueueAsync") { payload: Map<String, Any?> ->
      val context = requireContext()
      val url = payload.readString("url", "").trim()
      // The fallback covers only absent or null keys, so ifBlank is needed to replace a value that
      // is present but blank.
      val title = payload.readString("title", "Sample App Update").ifBlank { "Sample App Update" }
      val description = payload
        .readString("description", "تنزيل تحديث Sample App")
        .ifBlank { "تنزيل تحديث Sample App" }
      val requestedFileName = payload.readString("fileName", "sample-app-update.apk").ifBlank { "sample-app-update.apk" }
      // For example, "my app v2" becomes "my_app_v2.apk".
      val fileName = sanitizeApkFileName(requestedFileName)

      // Only HTTPS links that point at an APK are accepted
      if (!url.startsWith("https://", ignoreCase = true) || !url.lowercase(Locale.ROOT).contains(".apk")) {
        throw IllegalArgumentException("رابط APK غير صالح")
      }

      val request = DownloadManager.Request(Uri.parse(url)).apply {
        setTitle(title)
        setDescription(description)
        setMimeType(APK_MIME_TYPE)
        setAllowedOverMetered(true)
        setAllowedOverRoaming(true)
        setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        )
        // The file is saved in the Downloads folder under the app's own external files directory,
        // using the cleaned name.
        setDestinationInExternalFilesDir(
          context,
          Environment.DIRECTORY_DOWNLOADS,
          fileName
        )
      }

      // The id goes back to JavaScript as a string, and readLong parses it again on later calls.
      val downloadId = downloadManager(context).enqueue(request)

      mapOf(
        "ok" to true,
        "downloadId" to downloadId.toString(),
        "status" to "pending",
        "fileName" to fileName
      )
    }

    AsyncFunction("queryAsync") { payload: Map<String, Any?> ->
      val context = requireContext()
      // An absent or unparsable id becomes -1, which queryDownload reports as missing.
      val downloadId = payload.readLong("downloadId", -1L)
      queryDownload(context, downloadId)
    }

    AsyncFunction("cancelAsync") { payload: Map<String, Any?> ->
      val context = requireContext()
      val downloadId = payload.readLong("downloadId", -1L)

      // Ids of zero or below are rejected without calling DownloadManager.
      if (downloadId <= 0L) {
        return@AsyncFunction mapOf(
          "ok" to false,
          "removed" to 0
        )
      }

      // remove returns how many downloads it removed, so an unknown id gives 0 while ok is still
      // true.
      val removed = downloadManager(context).remove(downloadId)
      mapOf(
        "ok" to true,
        "removed" to removed
      )
    }
  }

  /**
   * Uses the React context first, then the current activity, and throws if neither exists.
   */
  private fun requireContext(): Context {
    return appContext.reactContext
      ?: appContext.activityProvider?.currentActivity
      ?: throw IllegalStateException("لا يوجد Context نشط")
  }

  private fun downloadManager(context: Context): DownloadManager {
    return context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  }

  /**
   * Three paths return the same missing map: an id of zero or below, a null cursor, or no matching
   * row. Only the found case includes statusCode, localUri and contentUri.
   */
  private fun queryDownload(context: Context, id: Long): Map<String, Any?> {
    if (id <= 0L) {
      return mapOf(
        "ok" to false,
        "exists" to false,
        "status" to "missing",
        "downloadId" to id.toString(),
        "bytesDownloaded" to 0L,
        "totalBytes" to 0L,
        "reason" to 0
      )
    }

    val manager = downloadManager(context)
    val query = DownloadManager.Query().setFilterById(id)

    // use closes the cursor even when the block returns early.
    manager.query(query)?.use { cursor ->
      if (!cursor.moveToFirst()) {
        return mapOf(
          "ok" to false,
          "exists" to false,
          "status" to "missing",
          "downloadId" to id.toString(),
          "bytesDownloaded" to 0L,
          "totalBytes" to 0L,
          "reason" to 0
        )
      }

      val statusCode = getInt(cursor, DownloadManager.COLUMN_STATUS)
      val reason = getInt(cursor, DownloadManager.COLUMN_REASON)
      val bytesDownloaded = getLong(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
      val totalBytes = getLong(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
      val localUri = getString(cursor, DownloadManager.COLUMN_LOCAL_URI)

      val status = when (statusCode) {
        DownloadManager.STATUS_PENDING -> "pending"
        DownloadManager.STATUS_PAUSED -> "paused"
        DownloadManager.STATUS_RUNNING -> "downloading"
        DownloadManager.STATUS_SUCCESSFUL -> "completed"
        DownloadManager.STATUS_FAILED -> "failed"
        else -> "unknown"
      }

      // The content URI is looked up only after a successful download. It is empty in every other
      // case, and also when the manager returns null.
      val contentUri = if (statusCode == DownloadManager.STATUS_SUCCESSFUL) {
        manager.getUriForDownloadedFile(id)?.toString().orEmpty()
      } else {
        ""
      }

      return mapOf(
        "ok" to true,
        "exists" to true,
        "downloadId" to id.toString(),
        "status" to status,
        "statusCode" to statusCode,
        "reason" to reason,
        "bytesDownloaded" to bytesDownloaded,
        "totalBytes" to totalBytes,
        "localUri" to localUri,
        "contentUri" to contentUri
      )
    }

    return mapOf(
      "ok" to false,
      "exists" to false,
      "status" to "missing",
      "downloadId" to id.toString(),
      "bytesDownloaded" to 0L,
      "totalBytes" to 0L,
      "reason" to 0
    )
  }

  private fun Map<String, Any?>.readString(key: String, fallback: String): String {
    // Any non-null value is turned into a string, so a number 5 becomes "5".
    return this[key]?.toString() ?: fallback
  }

  private fun Map<String, Any?>.readLong(key: String, fallback: Long): Long {
    // Numbers are truncated, so 12.9 becomes 12. A string that does not parse gives the fallback.
    return when (val value = this[key]) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull() ?: fallback
      else -> fallback
    }
  }

  // Missing columns read as -1, and their values as zero or empty
  private fun getColumn(cursor: Cursor, column: String): Int {
    return cursor.getColumnIndex(column)
  }

  private fun getString(cursor: Cursor, column: String): String {
    val index = getColumn(cursor, column)
    // A null cell also reads as an empty string.
    return if (index >= 0) cursor.getString(index) ?: "" else ""
  }

  private fun getInt(cursor: Cursor, column: String): Int {
    val index = getColumn(cursor, column)
    return if (index >= 0) cursor.getInt(index) else 0
  }

  private fun getLong(cursor: Cursor, column: String): Long {
    val index = getColumn(cursor, column)
    return if (index >= 0) cursor.getLong(index) else 0L
  }

  private fun sanitizeApkFileName(value: String): String {
    // Each character outside letters, digits, dot, underscore and hyphen becomes an underscore.
    // The suffix check ignores case, so "Update v2.APK" becomes "Update_v2.APK" and gets no second
    // suffix.
    val safeName = value
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .let { if (it.endsWith(".apk", ignoreCase = true)) it else "$it.apk" }

    return if (safeName.isBlank()) "sample-app-update.apk" else safeName
  }

  companion object {
    /**
     * The standard APK MIME type is attached to each request, so the finished download is labelled
     * as an Android package.
     */
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
  }
}
