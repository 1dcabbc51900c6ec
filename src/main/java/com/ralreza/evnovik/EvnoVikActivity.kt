/*
 * Runs a full-screen camera scanner that reads phone numbers with ML Kit text recognition and
 * returns them to the calling activity through setResult. CameraX frames arrive on a single
 * background executor in analyzeFrame, which throttles them and keeps only text lines inside a
 * centred band. That text goes to extractPhoneNumbers, and the same set of numbers must be read on
 * minStableHits spaced frames before finishWithPhone ends the activity. A timeout, back press,
 * close button, denied permission or camera failure ends it through finishWithError instead. Both
 * finishing paths share the finished flag, so only the first one delivers a result and releases
 * the camera.
 */
package com.ralreza.evnovik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class EvnoVikActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for the camera permission; onRequestPermissionsResult starts the camera
         * only when the result carries this code.
         */
        private const val REQUEST_CAMERA_PERMISSION = 8810
    }

    private lateinit var previewView: PreviewView
    private lateinit var statusText: TextView
    private lateinit var hintText: TextView
    private lateinit var zoomLabel: TextView

    private lateinit var cameraExecutor: ExecutorService
    /**
     * Closed in onDestroy, so it lives exactly as long as the activity.
     */
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while one ML Kit recognition is in flight; analyzeFrame skips frames until the
     * completion listener clears it, so recognitions never overlap.
     */
    private val analyzing = AtomicBoolean(false)
    /**
     * Every number read inside the frame during the session, in first-seen order and without
     * duplicates; only the error result reports it, as matches.
     */
    private val seenNumbers = linkedSetOf<String>()

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var startTimeMs: Long = 0L
    private var lastAnalyzeMs: Long = 0L
    private var lastFocusMs: Long = 0L
    private var lastExposureMs: Long = 0L
    /**
     * Count of spaced frames that yielded the same candidate string in a row; it resets to 0 on a
     * frame with no numbers and to 1 when the candidate changes.
     */
    private var stableHits: Int = 0
    private var lastHitMs: Long = 0L
    /**
     * Set by the first finish call, and never cleared, so later recognitions, the timeout or a
     * second button press cannot deliver another result.
     */
    private var finished = false

    private var timeoutMs: Long = 60_000L
    private var minStableHits: Int = 2
    private var throttleMs: Long = 240L

    private var zoomRatio: Float = 1f
    private var lastCandidate: String = ""
    private var lastRawText: String = ""

    /**
     * Posted once in onCreate and removed by both finish paths; if it runs first, the error keeps
     * the text of the last recognized frame.
     */
    private val timeoutRunnable = Runnable {
        if (!finished) {
            finishWithError(
                code = "NO_PHONE_FOUND",
                message = "لم يظهر رقم واضح داخل الإطار. قرّب الرقم أو ثبّت الهاتف وحاول مرة أخرى.",
                rawText = lastRawText
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        startTimeMs = System.currentTimeMillis()
        // Caller overrides are clamped: a timeoutMs of 1000 becomes 4000, minStableHits of 10
        // becomes 7, throttleMs of 50 becomes 120.
        timeoutMs = intent.getLongExtra("timeoutMs", 60_000L).coerceIn(4_000L, 120_000L)
        minStableHits = intent.getIntExtra("minStableHits", 2).coerceIn(1, 7)
        throttleMs = intent.getLongExtra("throttleMs", 240L).coerceIn(120L, 1_000L)

        // One thread runs analyzeFrame, so the throttle and timestamp fields are only written from
        // it on that side.
        cameraExecutor = Executors.newSingleThreadExecutor()
        buildScannerLayout()

        // The timeout is started below whether or not permission is already held, so time spent in
        // the permission dialog counts against it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }

        handler.postDelayed(timeoutRunnable, timeoutMs)
    }

    override fun onDestroy() {
        // releaseCamera is safe to repeat here after a finish call, because it nulls the
        // references it clears.
        handler.removeCallbacks(timeoutRunnable)
        releaseCamera()
        recognizer.close()
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        super.onDestroy()
    }

    /**
     * super is not called, so back navigation always goes through finishWithError with the
     * cancelled flag and sets a result before finishing.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        finishWithError(
            code = "SCANNER_CANCELLED",
            message = "تم إلغاء ماسح الرقم",
            rawText = lastRawText,
            cancelled = true
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, an empty grant array (as when the dialog is interrupted) or any other request
        // code ends the scan with a permission error.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            finishWithError(
                code = "CAMERA_PERMISSION_DENIED",
                message = "لم يتم منح صلاحية الكاميرا",
                rawText = lastRawText
            )
        }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and view access happen on the UI
        // thread.
        future.addListener({
            val provider = future.get()
            cameraProvider = provider

            val preview = Preview.Builder()
                .build()
                .apply { setSurfaceProvider(previewView.surfaceProvider) }

            // KEEP_ONLY_LATEST drops frames while the analyzer holds one, so each ImageProxy must
            // be closed for the next frame to arrive.
            val analysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .apply {
                    setAnalyzer(cameraExecutor) { image -> analyzeFrame(image) }
                }
            imageAnalysis = analysis

            try {
                // Clears earlier bindings so a second call to startCamera does not add use cases
                // on top of existing ones.
                provider.unbindAll()
                camera = provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
                // Posted to the view so it runs after layout; triggerAutoFocus returns early while
                // the preview still has zero width or height.
                previewView.post { resetZoomAndFocus() }
            } catch (e: Throwable) {
                finishWithError(
                    code = "CAMERA_START_FAILED",
                    message = e.message ?: "تعذر تشغيل الكاميرا",
                    rawText = lastRawText
                )
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    private fun analyzeFrame(imageProxy: ImageProxy) {
        val now = System.currentTimeMillis()
        // Dropped frames are closed at once; the compareAndSet both checks and claims the
        // in-flight slot in one step.
        if (finished || now - lastAnalyzeMs < throttleMs || !analyzing.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        // Set only for frames that are actually processed, so with throttleMs 240 frames at 0, 100
        // and 250 ms lead to recognitions at 0 and 250 ms.
        lastAnalyzeMs = now

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            analyzing.set(false)
            imageProxy.close()
            return
        }

        // Runs before recognition, reading the luminance plane of this same frame.
        adjustExposureIfNeeded(imageProxy, now)

        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        // For 90 or 270 degree rotation the sides are swapped, so the ROI is computed in the
        // upright coordinates that ML Kit bounding boxes use.
        val frameWidth = if (rotationDegrees == 90 || rotationDegrees == 270) imageProxy.height.toFloat() else imageProxy.width.toFloat()
        val frameHeight = if (rotationDegrees == 90 || rotationDegrees == 270) imageProxy.width.toFloat() else imageProxy.height.toFloat()
        val roiRect = computeRoi(frameWidth, frameHeight)

        // The ImageProxy must stay open until ML Kit finishes with this image; the completion
        // listener closes it.
        val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)

        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                if (finished) return@addOnSuccessListener

                // Lines are filtered one by one, so a text block that only partly overlaps the ROI
                // still contributes the lines that lie inside it.
                val roiLines = visionText.textBlocks
                    .flatMap { it.lines }
                    .filter { isInRoi(it.boundingBox, roiRect) }
                val roiText = roiLines.joinToString("\n") { line -> line.text }.trim()
                lastRawText = roiText

                val phonesInRoi = extractPhoneNumbers(roiText)
                phonesInRoi.forEach { seenNumbers.add(it) }

                // No number in the band resets stability, so reads interrupted by an empty frame
                // start counting again from zero.
                if (phonesInRoi.isEmpty()) {
                    lastCandidate = ""
                    stableHits = 0
                    lastHitMs = 0L

                    // Refocus is forced only if more than 1.2 s passed since the last focus
                    // request, so empty frames do not restart focus on every recognition.
                    if (now - lastFocusMs > 1200L) {
                        runOnUiThread { triggerAutoFocus(force = true) }
                    }

                    runOnUiThread { statusText.text = "ثبّت الرقم داخل الإطار" }
                    return@addOnSuccessListener
                }

                // Joining all numbers makes the candidate depend on both the set and its order; a
                // frame adding a second number restarts the count at 1.
                val candidate = phonesInRoi.joinToString("|")
                // The minimum gap between counted hits sits just under the throttle so consecutive
                // recognitions count: 240 gives 220, while 120 gives 100, raised to 140.
                val intervalMs = (throttleMs - 20L).coerceAtLeast(140L)

                if (candidate == lastCandidate) {
                    if (now - lastHitMs >= intervalMs) {
                        // With minStableHits 2, the first read sets 1 and an identical read at
                        // least intervalMs later reaches 2 and finishes.
                        stableHits++
                        lastHitMs = now
                    }
                } else {
                    lastCandidate = candidate
                    stableHits = 1
                    lastHitMs = now
                }

                runOnUiThread {
                    statusText.text = when {
                        stableHits >= minStableHits -> "تم التقاط الرقم"
                        phonesInRoi.size > 1 -> "تم رصد عدة أرقام — ثبّت الهاتف لقراءة ثانية"
                        else -> "تم رصد ${formatPhone(phonesInRoi.last())} — ثبّت الهاتف لقراءة ثانية"
                    }
                }

                if (stableHits >= minStableHits) {
                    // When several numbers are in the band, the last one extracted is returned as
                    // phone, and the full list is returned as matches.
                    finishWithPhone(
                        phone = phonesInRoi.last(),
                        rawText = roiText,
                        matches = phonesInRoi
                    )
                }
            }
            .addOnFailureListener {
                // Recognition failures leave the stability counters untouched, only updating the
                // status text.
                if (!finished) {
                    runOnUiThread {
                        statusText.text = "ضع الرقم داخل الإطار فقط"
                    }
                }
            }
            .addOnCompleteListener {
                // Runs after success or failure, so the in-flight flag and the image are always
                // released.
                analyzing.set(false)
                imageProxy.close()
            }
    }

    /**
     * Returns a band 84% of the width and 20% of the height, centred horizontally and raised by 4%
     * of the height; for 720x1280 it spans 57.6 to 662.4 across and 460.8 to 716.8 down.
     */
    private fun computeRoi(width: Float, height: Float): RectF {
        val roiW = width * 0.84f
        val roiH = height * 0.20f
        val left = (width - roiW) / 2f
        val top = (height - roiH) / 2f - (height * 0.04f)
        return RectF(left, top, left + roiW, top + roiH)
    }

    /**
     * A line counts only if its centre is in the ROI and at least 78% of its box area overlaps it;
     * a 100x40 box with 10 px above the band keeps 30/40 = 0.75 and is rejected.
     */
    private fun isInRoi(box: Rect?, roiRect: RectF): Boolean {
        if (box == null || box.width() <= 0 || box.height() <= 0) return false

        val b = RectF(box)
        val centerInside = roiRect.contains(b.centerX(), b.centerY())
        if (!centerInside) return false

        val interLeft = max(b.left, roiRect.left)
        val interTop = max(b.top, roiRect.top)
        val interRight = min(b.right, roiRect.right)
        val interBottom = min(b.bottom, roiRect.bottom)

        if (interRight <= interLeft || interBottom <= interTop) return false

        val intersection = (interRight - interLeft) * (interBottom - interTop)
        // The floor of 1 keeps the ratio finite, although boxes of zero width or height are
        // already rejected above.
        val boxArea = max(1f, b.width() * b.height())
        val ratio = intersection / boxArea

        return ratio >= 0.78f
    }

    /**
     * Each line is scanned on its own, so digits split across OCR lines are never joined; results
     * keep first-found order without duplicates.
     */
    private fun extractPhoneNumbers(text: String): List<String> {
        val prefixes = listOf("77", "78", "73", "71", "70", "10")
        val results = linkedSetOf<String>()

        val lines = text
            .split(Regex("\r?\n"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        for (line in lines) {
            // Chunks are runs of digits with an optional leading plus, so spaces, dashes and other
            // separators split a number into several chunks.
            val chunks = Regex("""\+?\d+""")
                .findAll(line)
                .map { it.value }
                .toList()

            val sanitizedChunks = chunks
                .map { it.stripNonDigits() }
                .filter { it.isNotBlank() }

            // Single chunks are tried first, covering numbers written without separators, such as
            // 771234567 or +967771234567.
            for (chunk in chunks) {
                results.addPhoneVariants(prefixes, chunk)
            }

            // When there are fewer than three chunks the bound becomes -1, giving the empty range
            // 0..-1, so the window loop is skipped rather than indexing out of range.
            for (index in 0..(sanitizedChunks.size - 3).coerceAtLeast(-1)) {
                val part1 = sanitizedChunks[index]
                val part2 = sanitizedChunks[index + 1]
                val part3 = sanitizedChunks[index + 2]

                // Groups 3-3-3 and 2-3-4, such as 771 234 567 or 77 123 4567, both join into nine
                // digits.
                if (part1.length == 3 && part2.length == 3 && part3.length == 3) {
                    results.addPhoneVariants(prefixes, part1 + part2 + part3)
                }

                if (part1.length == 2 && part2.length == 3 && part3.length == 4) {
                    results.addPhoneVariants(prefixes, part1 + part2 + part3)
                }
            }

            // Four-chunk windows handle a separate leading 967 or 00967 chunk before the same
            // groupings; +967 77 123 4567 joins to 967771234567, which addPhoneVariants cuts to
            // 771234567.
            for (index in 0..(chunks.size - 4).coerceAtLeast(-1)) {
                val group = chunks.subList(index, index + 4)
                val cleaned = group.map { it.stripNonDigits() }
                if (group.first().isYemenCountryCode() && cleaned[1].length == 3 && cleaned[2].length == 3 && cleaned[3].length == 3) {
                    results.addPhoneVariants(prefixes, cleaned.joinToString(separator = ""))
                }

                if (group.first().isYemenCountryCode() && cleaned[1].length == 2 && cleaned[2].length == 3 && cleaned[3].length == 4) {
                    results.addPhoneVariants(prefixes, cleaned.joinToString(separator = ""))
                }
            }

            // A 967 or 00967 chunk followed by one nine-digit chunk is joined, because
            // single-chunk checking would see the nine digits alone only if they have no other
            // prefix.
            for (index in 0..(chunks.size - 2).coerceAtLeast(-1)) {
                val group = chunks.subList(index, index + 2)
                val cleaned = group.map { it.stripNonDigits() }
                if (group.first().isYemenCountryCode() && cleaned[1].length == 9) {
                    results.addPhoneVariants(prefixes, cleaned.joinToString(separator = ""))
                }
            }
        }

        return results.toList()
    }

    /**
     * Adds the plain digits and, when they start with 00967 or 967, the digits after that prefix,
     * but keeps only variants exactly nine digits long that start with one of the listed prefixes.
     */
    private fun MutableSet<String>.addPhoneVariants(prefixes: List<String>, raw: String) {
        val digits = raw.stripNonDigits()
        val candidates = linkedSetOf(digits)

        // 00967 does not start with 967, so at most one of these two branches applies to a given
        // string.
        if (digits.startsWith("00967")) {
            candidates.add(digits.drop(5))
        }
        if (digits.startsWith("967")) {
            candidates.add(digits.drop(3))
        }

        candidates.forEach { candidate ->
            if (candidate.length == 9 && prefixes.any { candidate.startsWith(it) }) {
                add(candidate)
            }
        }
    }

    private fun String.stripNonDigits(): String = replace(Regex("""\D"""), "")
    /**
     * The check strips non-digits first, so a chunk of +967 also qualifies.
     */
    private fun String.isYemenCountryCode(): Boolean = stripNonDigits() == "967" || stripNonDigits() == "00967"

    /**
     * Without force, requests closer than 1.2 s to the previous one are ignored; the focus point
     * sits at 46% of the preview height, slightly above centre.
     */
    private fun triggerAutoFocus(force: Boolean) {
        val currentCamera = camera ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastFocusMs < 1200L) return
        if (previewView.width <= 0 || previewView.height <= 0) return

        // Stamped before the request is built, so a failed request still holds off the next
        // unforced one.
        lastFocusMs = now

        try {
            val factory = previewView.meteringPointFactory
            val focusPoint = factory.createPoint(
                previewView.width * 0.5f,
                previewView.height * 0.46f
            )
            // Metering covers both focus and exposure, and the action cancels itself after three
            // seconds so continuous autofocus can resume.
            val action = FocusMeteringAction.Builder(focusPoint, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build()
            currentCamera.cameraControl.startFocusAndMetering(action)
        } catch (_: Throwable) {
            // Focus failures are ignored; scanning continues.
        }
    }

    private fun resetZoomAndFocus() {
        triggerAutoFocus(force = true)
        applyZoom(1f)
    }

    /**
     * The requested ratio is clamped between max(1, camera minimum) and min(3, camera maximum);
     * with no zoom state yet, 1 to 3 is used.
     */
    private fun applyZoom(ratio: Float) {
        val currentCamera = camera ?: return
        val zoomState = currentCamera.cameraInfo.zoomState.value
        val maxZoom = min(3f, zoomState?.maxZoomRatio ?: 3f)
        val minZoom = max(1f, zoomState?.minZoomRatio ?: 1f)
        val clamped = ratio.coerceIn(minZoom, maxZoom)
        // The stored ratio is the clamped one, so stepZoom builds on what was applied, not on what
        // was asked.
        zoomRatio = clamped
        currentCamera.cameraControl.setZoomRatio(clamped)
        // Guards the case where this runs before buildScannerLayout has created the label.
        if (::zoomLabel.isInitialized) {
            zoomLabel.text = formatZoom(clamped)
        }
        triggerAutoFocus(force = true)
    }

    private fun stepZoom(delta: Float) {
        // Zooming in from 1x jumps straight to 1.5x.
        val nextRatio = if (zoomRatio <= 1.01f && delta > 0f) 1.5f else zoomRatio + delta
        applyZoom(nextRatio)
    }

    private fun formatZoom(value: Float): String {
        // Rounds to one decimal; 2.0 shows as 2x and 1.5 as 1.5x.
        val rounded = ((value * 10f).roundToInt() / 10f)
        return if (rounded % 1f == 0f) "${rounded.toInt()}x" else "${rounded}x"
    }

    /**
     * Lowers exposure for glare on bright frames and returns it to 0 on darker ones, at most once
     * per second and only when the index actually changes.
     */
    private fun adjustExposureIfNeeded(imageProxy: ImageProxy, now: Long) {
        val currentCamera = camera ?: return
        if (now - lastExposureMs < 1_000L) return

        val exposureState = currentCamera.cameraInfo.exposureState
        if (!exposureState.isExposureCompensationSupported) return

        val range = exposureState.exposureCompensationRange
        // Requires a range that reaches at least -1 and includes 0, since the chosen targets are
        // -2, -1 and 0 before clamping.
        if (range.lower > -1 || range.upper < 0) return

        val brightness = measureBrightness(imageProxy) ?: return
        // Brightness 240 gives -2, 225 gives -1, 140 gives 0, while values between 151 and 217
        // keep the current index to avoid toggling.
        val targetEv = when {
            brightness >= 238 -> -2
            brightness >= 218 -> -1
            brightness <= 150 -> 0
            else -> exposureState.exposureCompensationIndex
        }.coerceIn(range.lower, range.upper)

        if (targetEv == exposureState.exposureCompensationIndex) return

        // Stamped only when a change is sent, so unchanged frames do not delay the next
        // adjustment.
        lastExposureMs = now
        try {
            currentCamera.cameraControl.setExposureCompensationIndex(targetEv)
        } catch (_: Throwable) {
            // Failed exposure changes are ignored.
        }
    }

    /**
     * Averages bytes of the first plane, the luminance plane of the YUV_420_888 frames
     * ImageAnalysis delivers by default, over a centred patch in sensor orientation.
     */
    private fun measureBrightness(imageProxy: ImageProxy): Int? {
        val plane = imageProxy.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val width = imageProxy.width
        val height = imageProxy.height
        if (width <= 0 || height <= 0 || rowStride <= 0) return null

        // The patch covers 55% of the width and 24% of the height, sampled on a grid of about 18
        // by 10 points; a 1280x720 frame gives 704x173 sampled every 39 and 17 pixels.
        val sampleWidth = (width * 0.55f).roundToInt().coerceAtLeast(1)
        val sampleHeight = (height * 0.24f).roundToInt().coerceAtLeast(1)
        val startX = ((width - sampleWidth) / 2).coerceAtLeast(0)
        val startY = ((height - sampleHeight) / 2).coerceAtLeast(0)
        val stepX = max(1, sampleWidth / 18)
        val stepY = max(1, sampleHeight / 10)
        var total = 0L
        var count = 0

        try {
            for (y in startY until (startY + sampleHeight) step stepY) {
                if (y >= height) continue
                for (x in startX until (startX + sampleWidth) step stepX) {
                    if (x >= width) continue
                    // Row stride is used because rows may carry padding; this indexing also
                    // assumes a pixel stride of one.
                    val index = y * rowStride + x
                    // Indexes outside the buffer limit are skipped, and a frame where every index
                    // falls outside yields null rather than zero.
                    if (index in 0 until buffer.limit()) {
                        total += buffer.get(index).toInt() and 0xff
                        count++
                    }
                }
            }
        } catch (_: Throwable) {
            return null
        }

        return if (count == 0) null else (total / count).toInt()
    }

    private fun buildScannerLayout() {
        val bg = Color.rgb(2, 6, 23)

        val root = FrameLayout(this).apply {
            setBackgroundColor(bg)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        previewView = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(previewView)

        // The overlay receives computeRoi itself, so it is given the same band geometry the
        // analyzer uses to filter text.
        root.addView(ScanOverlayView(this, ::computeRoi))

        val topBar = FrameLayout(this).apply {
            setBackgroundColor(Color.argb(150, 2, 6, 23))
            setPadding(dp(16), dp(14), dp(16), dp(12))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(92),
                Gravity.TOP
            )
        }

        val titleText = TextView(this).apply {
            text = intent.getStringExtra("title") ?: "ماسح الرقم"
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        topBar.addView(titleText)

        val cancelButton = TextView(this).apply {
            text = "إغلاق"
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = roundedBackground(Color.argb(90, 255, 255, 255), dp(18).toFloat())
            // Shares the cancellation result with the back button.
            setOnClickListener {
                finishWithError(
                    code = "SCANNER_CANCELLED",
                    message = "تم إلغاء ماسح الرقم",
                    rawText = lastRawText,
                    cancelled = true
                )
            }
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.CENTER_VERTICAL
            )
        }
        topBar.addView(cancelButton)
        root.addView(topBar)

        val zoomControls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            background = roundedBackground(Color.argb(155, 15, 23, 42), dp(24).toFloat())
            setPadding(dp(8), dp(7), dp(8), dp(7))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                bottomMargin = dp(146)
            }
        }

        // The minus and plus buttons both go through stepZoom, so the 1x to 1.5x rule and the
        // clamping in applyZoom apply to each press.
        val zoomOutButton = createControlButton("−") { stepZoom(-0.5f) }
        zoomLabel = TextView(this).apply {
            text = "1x"
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(dp(58), dp(38)).apply {
                leftMargin = dp(6)
                rightMargin = dp(6)
            }
        }
        val zoomInButton = createControlButton("+") { stepZoom(0.5f) }
        zoomControls.addView(zoomOutButton)
        zoomControls.addView(zoomLabel)
        zoomControls.addView(zoomInButton)
        root.addView(zoomControls)

        val bottomBar = FrameLayout(this).apply {
            setBackgroundColor(Color.argb(165, 2, 6, 23))
            setPadding(dp(18), dp(16), dp(18), dp(18))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(128),
                Gravity.BOTTOM
            )
        }

        hintText = TextView(this).apply {
            text = intent.getStringExtra("hint") ?: "ضع الرقم داخل الإطار فقط"
            setTextColor(Color.WHITE)
            textSize = 17f
            gravity = Gravity.CENTER
            includeFontPadding = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        }
        bottomBar.addView(hintText)

        statusText = TextView(this).apply {
            text = "ثبّت الرقم داخل الإطار"
            setTextColor(Color.rgb(186, 230, 253))
            textSize = 14f
            gravity = Gravity.CENTER
            includeFontPadding = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        }
        bottomBar.addView(statusText)
        root.addView(bottomBar)

        // Edge-to-edge drawing is enabled in onCreate, so the bars are grown by the system bar and
        // cutout insets to keep their content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

            (topBar.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.height = dp(92) + systemBars.top
                topBar.layoutParams = params
            }
            // Padding is rebuilt from the base values each time insets arrive, so repeated inset
            // passes do not add up.
            topBar.setPadding(dp(16), systemBars.top + dp(14), dp(16), dp(12))

            (bottomBar.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.height = dp(128) + systemBars.bottom
                bottomBar.layoutParams = params
            }
            bottomBar.setPadding(dp(18), dp(16), dp(18), systemBars.bottom + dp(18))

            (zoomControls.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.bottomMargin = systemBars.bottom + dp(146)
                zoomControls.layoutParams = params
            }

            windowInsets
        }
        ViewCompat.requestApplyInsets(root)

        setContentView(root)
    }

    private fun createControlButton(label: String, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
            background = roundedBackground(Color.argb(185, 37, 99, 235), dp(19).toFloat())
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(dp(38), dp(38))
        }
    }

    private fun roundedBackground(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    /**
     * Converts density-independent pixels to pixels, truncating; 18 dp at density 2.75 gives 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun formatPhone(phone: String): String {
        // Nine-digit numbers are split 3-3-3, so 771234567 shows as 771 234 567; any other length
        // is shown unchanged.
        if (phone.length != 9) return phone
        return "${phone.substring(0, 3)} ${phone.substring(3, 6)} ${phone.substring(6)}"
    }

    /**
     * Each step swallows its own failure so the second still runs, and camera becomes null, so
     * focus, zoom and exposure helpers return early afterwards.
     */
    private fun releaseCamera() {
        try {
            imageAnalysis?.clearAnalyzer()
        } catch (_: Throwable) {
        }
        imageAnalysis = null

        try {
            cameraProvider?.unbindAll()
        } catch (_: Throwable) {
        }
        cameraProvider = null
        camera = null
    }

    /**
     * Returns RESULT_OK with the chosen number, the text read in the band, the elapsed time and
     * the numbers from the final frame only.
     */
    private fun finishWithPhone(phone: String, rawText: String, matches: List<String>) {
        if (finished) return
        finished = true
        handler.removeCallbacks(timeoutRunnable)
        releaseCamera()

        val result = Intent().apply {
            putExtra("phone", phone)
            putExtra("rawText", rawText)
            putExtra("durationMs", System.currentTimeMillis() - startTimeMs)
            putExtra(
                "message",
                if (matches.size > 1) {
                    "تم رصد عدة أرقام داخل الإطار"
                } else {
                    "تم التقاط الرقم"
                }
            )
            putStringArrayListExtra("matches", ArrayList(matches))
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Returns RESULT_CANCELED with every number seen during the session as matches, which a caller
     * can use after a timeout.
     */
    private fun finishWithError(
        code: String,
        message: String,
        rawText: String,
        cancelled: Boolean = false
    ) {
        if (finished) return
        finished = true
        handler.removeCallbacks(timeoutRunnable)
        releaseCamera()

        val result = Intent().apply {
            // When cancelled is true the error code is always SCANNER_CANCELLED, whatever code was
            // passed.
            putExtra("errorCode", if (cancelled) "SCANNER_CANCELLED" else code)
            putExtra("message", message)
            putExtra("rawText", rawText)
            putExtra("durationMs", System.currentTimeMillis() - startTimeMs)
            putStringArrayListExtra("matches", ArrayList(seenNumbers))
        }
        setResult(Activity.RESULT_CANCELED, result)
        finish()
    }
}
