/*
 * Exposes an Expo module that opens EvnoVikActivity for a result and turns the extras it returns
 * into a map for JavaScript. startScannerAsync stores the caller's promise in pendingPromise,
 * packs the parsed options into the intent and launches the activity. OnActivityResult settles
 * that same promise once, matched by REQUEST_CODE. Only one scan can run at a time because a
 * second call is rejected while a promise is held, and OnDestroy rejects any promise still
 * pending.
 */
package app.evnovik

import android.app.Activity
import android.content.Intent
import com.ralreza.evnovik.EvnoVikActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EvnoVikModule : Module() {
  
  // Promise of the running scanner, settled when its activity result arrives
  private var pendingPromise: Promise? = null
  override fun definition() = ModuleDefinition {
    Name("RalreZaEvnoVik")

    // Resolves true unconditionally; no device capability is checked here.
    AsyncFunction("isAvailableAsync") { -> true }

    AsyncFunction("startScannerAsync") { options: Map<String, Any?>, promise: Promise ->
      val activity = appContext.activityProvider?.currentActivity
        ?: run {
          promise.reject("ERR_NO_ACTIVITY", "لا يوجد Activity نشط لفتح ماسح الرقم", null)
          return@AsyncFunction
        }

      // A second call while a scan is pending is rejected instead of replacing the stored promise,
      // so the first caller is still settled.
      if (pendingPromise != null) {
        promise.reject("ERR_SCANNER_BUSY", "ماسح الرقم مفتوح بالفعل", null)
        return@AsyncFunction
      }

      pendingPromise = promise

      val intent = Intent(activity, EvnoVikActivity::class.java).apply {
        // Options arrive from JavaScript as numbers or strings, so "5000" becomes 5000L, while
        // "abc" or a missing key falls back to 60000L.
        putExtra("timeoutMs", parseLongOption(options, "timeoutMs", 60000L))
        putExtra("minStableHits", parseIntOption(options, "minStableHits", 2))
        putExtra("throttleMs", parseLongOption(options, "throttleMs", 240L))
        putExtra("title", options["title"] as? String ?: "ماسح الرقم")
        putExtra("hint", options["hint"] as? String ?: "ضع الرقم داخل الإطار فقط")
      }

      try {
        activity.startActivityForResult(intent, REQUEST_CODE)
      } catch (error: Throwable) {
        // Clearing the stored promise when launching fails lets a later call start instead of
        // being rejected as busy.
        pendingPromise = null
        promise.reject("ERR_START_SCANNER_FAILED", error.message ?: "تعذر فتح ماسح الرقم", error)
      }
    }.runOnQueue(Queues.MAIN)

    // Results with another request code are ignored, and a result that arrives with no pending
    // promise is dropped.
    OnActivityResult { _, payload ->
      if (payload.requestCode != REQUEST_CODE) return@OnActivityResult
      val waitingPromise = pendingPromise ?: return@OnActivityResult
      pendingPromise = null

      val data = payload.data
      val durationMs = data?.getLongExtra("durationMs", 0L) ?: 0L
      val rawText = data?.getStringExtra("rawText").orEmpty()
      val selectedPhone = data?.getStringExtra("phone").orEmpty()
      val message = data?.getStringExtra("message").orEmpty()
      val errorCode = data?.getStringExtra("errorCode").orEmpty()
      val matches = data?.getStringArrayListExtra("matches") ?: arrayListOf()

      // Score drops with list position, so the first match gets 300 and the second gets 299.
      val normalizedMatches = matches.mapIndexed { index, phone ->
        mapOf(
          "phone" to phone,
          "source" to "live-scanner",
          "method" to "native-live",
          "score" to (300 - index)
        )
      }

      if (payload.resultCode == Activity.RESULT_OK) {
        waitingPromise.resolve(
          mapOf(
            "ok" to true,
            "cancelled" to false,
            "errorCode" to "",
            "message" to (message.ifBlank { "تم التقاط الرقم" }),
            "phone" to selectedPhone,
            "matches" to normalizedMatches,
            "rawText" to rawText,
            "durationMs" to durationMs,
            "source" to "live-scanner"
          )
        )
      } else {
        // A result that is not OK counts as cancelled only when the activity set errorCode to
        // SCANNER_CANCELLED. Without result data every extra is empty, so the failure defaults
        // apply.
        val cancelled = errorCode == "SCANNER_CANCELLED"
        waitingPromise.resolve(
          mapOf(
            "ok" to false,
            "cancelled" to cancelled,
            "errorCode" to errorCode.ifBlank { if (cancelled) "SCANNER_CANCELLED" else "SCANNER_FAILED" },
            "message" to message.ifBlank {
              if (cancelled) "تم إلغاء ماسح الرقم" else "لم يتم العثور على رقم واضح"
            },
            "phone" to "",
            "matches" to normalizedMatches,
            "rawText" to rawText,
            "durationMs" to durationMs,
            "source" to "live-scanner"
          )
        )
      }
    }

    // Rejects a scan that is still open when the module is torn down, so JavaScript is not left
    // waiting.
    OnDestroy {
      pendingPromise?.reject("ERR_SCANNER_DESTROYED", "تم إغلاق ماسح الرقم قبل اكتمال النتيجة", null)
      pendingPromise = null
    }
  }

  /**
   * Number values are truncated by toInt, so 2.7 becomes 2, and strings that fail to parse use the
   * fallback.
   */
  private fun parseIntOption(options: Map<String, Any?>, key: String, fallback: Int): Int {
    return when (val value = options[key]) {
      is Number -> value.toInt()
      is String -> value.toIntOrNull() ?: fallback
      else -> fallback
    }
  }

  private fun parseLongOption(options: Map<String, Any?>, key: String, fallback: Long): Long {
    return when (val value = options[key]) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull() ?: fallback
      else -> fallback
    }
  }

  private companion object {
    const val REQUEST_CODE = 7717
  }
}
