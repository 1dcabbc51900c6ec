/*
 * Turns an uploaded photo and a lyric style into still preview images for a lyric video. It reads
 * the photo's header size and EXIF orientation, decodes the photo with subsampling, and turns it
 * upright. It then stretches the photo over a canvas of the chosen output size, can stamp an
 * app-icon watermark on it, and writes the result as a PNG in the cache directory. buildPreview
 * runs the whole chain. It renders that base image and resolves an "auto" placement by scoring how
 * busy nine regions of a 96x96 thumbnail are. Then it draws two fixed sample words into a
 * transparent overlay and returns both file URIs with the sizes. The remaining public methods
 * check untyped caller data against fixed allowed sets and numeric limits, and throw
 * IllegalArgumentException when it does not fit.
 */
package app.jaldavan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Holds no per-call state; apart from the shared instance, its fields are lookup sets of accepted
 * option values, so one instance can serve every call.
 */
public final class LyricPreviewRenderer {
    public static final LyricPreviewRenderer instance = new LyricPreviewRenderer();
    /**
     * parseHighlightColor upper-cases its input before looking it up here, so entries must stay in
     * upper-case hex form to ever match.
     */
    private static final Set<String> colorPalette = SetsKt.setOf("#FF4D6D", "#C7F464", "#00D4FF", "#B295FF", "#FF9F43", "#32E6A1");
    /**
     * "auto" is accepted here but is later replaced by one of the other nine names through
     * resolvePlacement.
     */
    private static final Set<String> placementNames = SetsKt.setOf("auto", "top", "center", "bottom", "rightTop", "rightCenter", "rightBottom", "leftTop", "leftCenter", "leftBottom");
    /**
     * This set and the three below are matched exactly and case-sensitively against the strings
     * parseStyleOptions reads.
     */
    private static final Set<String> fontNames = SetsKt.setOf("modern", "classic", "compact", "heavy", "light", "naskh");
    private static final Set<String> sizeNames = SetsKt.setOf("small", "medium", "large");
    private static final Set<String> effectNames = SetsKt.setOf("karaoke", "fade", "rise", "step", "pop", "line");
    private static final Set<String> backdropNames = SetsKt.setOf("none", "soft", "pill");

    private LyricPreviewRenderer() {}

    /**
     * Sizes the icon and label from the shorter canvas side, clamped to fixed pixel ranges, and
     * centres both on one x near the top-right corner. For a 1080x1920 canvas: shortSide 1080,
     * iconSize 135 clamped to 108, textSize 32.4 clamped to 25.
     */
    private void drawWatermark(Canvas canvas, Context context, int width, int height) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            float shortSide = Math.min(width, height);
            float iconSize = RangesKt.coerceIn(0.125F * shortSide, 66.0F, 108.0F);
            float textSize = RangesKt.coerceIn(0.03F * shortSide, 16.0F, 25.0F);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeJoin(Paint.Join.ROUND);
            float halfIcon = iconSize * 0.5F;
            // Half the width of the wider of the icon and the label, so the whole block keeps its
            // distance from the right edge.
            float halfBlock = Math.max(halfIcon, paint.measureText("Lumen Studio") * 0.5F);
            float fullWidth = width;
            // The right margin is the larger of 6% of the width and half the block plus 12 px; at
            // width 1080 it is at least 64.8, giving centerX at most 1015.2.
            float centerX = fullWidth - Math.max(0.06F * fullWidth, halfBlock + 12.0F);
            // Portrait canvases use 5.5% of the short side, square or landscape ones use 6.5% of
            // the height, and the result is never below 0.8 text sizes; for 1080x1920 this gives
            // 59.4.
            float top = Math.max(height > width ? shortSide * 0.055F : height * 0.065F, 0.8F * textSize);
            int iconLeft = (int) (centerX - halfIcon);
            int iconTop = (int) top;
            int iconPixels = (int) iconSize;
            icon.setBounds(iconLeft, iconTop, iconLeft + iconPixels, iconPixels + iconTop);
            icon.draw(canvas);
            // The label's baseline sits 1.1 text sizes below the icon's bottom, leaving room for
            // the text's ascent.
            float baseline = top + iconSize + 1.1F * textSize;
            // Dark outline first, then the white fill on top of it.
            paint.setStyle(Paint.Style.STROKE);
            // The outline is 20% of the text size but never thinner than 3 px; at text size 25 it
            // is 5 px.
            paint.setStrokeWidth(Math.max(3.0F, textSize * 0.2F));
            paint.setColor(Color.BLACK);
            canvas.drawText("Lumen Studio", centerX, baseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText("Lumen Studio", centerX, baseline, paint);
        } catch (PackageManager.NameNotFoundException error) {
            // getApplicationIcon throws a checked exception if the package is not found; here it
            // is always the app's own package, and the exception is rethrown unchecked.
            throw sneakyThrow(error);
        }
    }

    /**
     * Default size filter for outputSizeFor when the caller passes none; it accepts every
     * candidate.
     */
    private static boolean acceptAll(int width, int height) {
        return true;
    }

    private static int luminance(int color) {
        // Integer brightness weighted 3:6:1 for red, green and blue, giving 0..255; pure white
        // gives (765 + 1530 + 255) / 10 = 255.
        return (Color.red(color) * 3 + Color.green(color) * 6 + Color.blue(color)) / 10;
    }

    // Reads the pixel at (x, y) of a square bitmap as it would appear after applying the EXIF orientation.
    private static int pixelAtOrientation(int orientation, Bitmap bitmap, int size, int x, int y) {
        // The coordinate swaps are only in range because the bitmap is square with side size;
        // orientation 1 and any unknown value read the pixel as stored. For orientation 6 with
        // size 96, the upright point (0, 0) reads stored pixel (0, 95).
        switch (orientation) {
            case 2:
                return bitmap.getPixel(size - 1 - x, y);
            case 3: {
                int last = size - 1;
                return bitmap.getPixel(last - x, last - y);
            }
            case 4:
                return bitmap.getPixel(x, size - 1 - y);
            case 5:
                return bitmap.getPixel(y, x);
            case 6:
                return bitmap.getPixel(y, size - 1 - x);
            case 7: {
                int last = size - 1;
                return bitmap.getPixel(last - y, last - x);
            }
            case 8:
                return bitmap.getPixel(size - 1 - y, x);
            default:
                return bitmap.getPixel(x, y);
        }
    }

    /**
     * Fills a width x height bitmap with the upright photo, adds the watermark if the style asks
     * for it, and saves it as PNG to output. The target bitmap is recycled in the outer finally on
     * both success and failure. Width and height must be positive, or createBitmap fails before
     * anything is decoded.
     */
    public final void renderBaseImage(Context context, File output, int width, int height, File photo, RenderStyle style) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(output, "file");
        Intrinsics.checkNotNullParameter(photo, "photo");
        Intrinsics.checkNotNullParameter(style, "style");

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(image, "createBitmap(...)");

        try {
            Canvas canvas = new Canvas(image);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads just the header; if the file cannot be decoded, outWidth
            // and outHeight stay -1 and fail the size check below.
            BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
            int rawWidth = bounds.outWidth;
            // Each side must be within 64..16000 pixels inclusive.
            boolean validWidth = rawWidth >= 64 && rawWidth < 16001;

            int rawHeight = bounds.outHeight;
            if (!validWidth || rawHeight < 64 || rawHeight >= 16001) {
                throw new IllegalArgumentException("أبعاد الصورة غير مدعومة.");
            }

            BitmapFactory.Options sampling = new BitmapFactory.Options();
            sampling.inPreferredConfig = Bitmap.Config.ARGB_8888;
            sampling.inSampleSize = 1;
            // Doubles the sample size until both decoded sides are within 2048. A 6000x4000 photo
            // goes 1 -> 2 (3000x2000, still too wide) -> 4 (1500x1000) and stops, so it decodes at
            // a quarter of its size.
            while (bounds.outWidth / sampling.inSampleSize > 2048 || bounds.outHeight / sampling.inSampleSize > 2048) {
                sampling.inSampleSize *= 2;
            }

            Bitmap src = BitmapFactory.decodeFile(photo.getAbsolutePath(), sampling);
            // A null result means the decoder could not read the pixels, even though the header
            // passed.
            if (src == null) {
                throw new IllegalStateException("تعذر قراءة الصورة المرفوعة.");
            }

            try {
                int orientation = 1;
                try {
                    ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
                    orientation = exif.getAttributeInt("Orientation", 1);
                } catch (Throwable ignore) {
                    // Unreadable EXIF data leaves the photo unrotated.
                }

                Matrix matrix = new Matrix();
                // Flips and rotations follow the EXIF orientation codes. The two value arrays
                // mirror across a diagonal: case 5 maps (x, y) to (y, x) and case 7 to (-y, -x).
                // createBitmap then fits the transformed bounds into a new bitmap, so negative
                // coordinates do no harm.
                switch (orientation) {
                    case 2 -> matrix.setScale(-1F, 1F);
                    case 3 -> matrix.setRotate(180F);
                    case 4 -> matrix.setScale(1F, -1F);
                    case 6 -> matrix.setRotate(90F);
                    case 8 -> matrix.setRotate(270F);
                    case 5 -> matrix.setValues(new float[]{0F, 1F, 0F, 1F, 0F, 0F, 0F, 0F, 1F});
                    case 7 -> matrix.setValues(new float[]{0F, -1F, 0F, -1F, 0F, 0F, 0F, 0F, 1F});
                    default -> {}
                }

                if (!matrix.isIdentity()) {
                    Bitmap turned = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                    Intrinsics.checkNotNullExpressionValue(turned, "createBitmap(...)");
                    // createBitmap may hand back the same bitmap, so the old one is recycled only
                    // when a new one was made; the finally below then recycles whichever bitmap
                    // src now points to.
                    if (turned != src) {
                        src.recycle();
                        src = turned;
                    }
                }

                // A null source rect with a destination of the whole canvas stretches the full
                // photo to width x height, so the aspect ratio is kept only if the caller's size
                // matches the oriented photo; the filter flag smooths the scaling.
                canvas.drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } finally {
                src.recycle();
            }

            // The watermark is drawn after the photo so it appears on top of it.
            if (style.hasWatermark()) {
                drawWatermark(canvas, context, width, height);
            }

            // PNG is lossless, so the quality argument has no effect; a false result from compress
            // is turned into an error, and stream failures are rethrown unchecked.
            try (FileOutputStream fos = new FileOutputStream(output)) {
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    throw new IllegalStateException("تعذر تجهيز قالب الفيديو.");
                }
            } catch (IOException error) {
                throw sneakyThrow(error);
            }
        } finally {
            image.recycle();
        }
    }

    /**
     * Upper-cases with Locale.ROOT, so "#ff4d6d" matches its palette entry whatever the device
     * language. Any value outside the palette is rejected, including colour names that
     * Color.parseColor would otherwise accept.
     */
    public final int parseHighlightColor(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String upper = raw.toUpperCase(Locale.ROOT);
        if (!colorPalette.contains(upper)) {
            throw new IllegalArgumentException("لون التمييز غير معتمد.");
        }
        return Color.parseColor(upper);
    }

    /**
     * Checks the same 64..16000 side limits as renderBaseImage, swaps width and height for
     * quarter-turn orientations, and lets VideoSizePicker choose the output size from the upright
     * size. Example: a 4000x3000 photo with orientation 6 is passed on as 3000x4000.
     */
    public final Pair<Integer, Integer> outputSizeFor(File photo, Function2<Integer, Integer, Boolean> sizeFilter) {
        Intrinsics.checkNotNullParameter(photo, "photo");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        int rawWidth = bounds.outWidth;
        int rawHeight = bounds.outHeight;
        if (rawWidth < 64 || rawWidth >= 16001 || rawHeight < 64 || rawHeight >= 16001) {
            throw new IllegalArgumentException("أبعاد الصورة غير صالحة.");
        }

        int orientation;
        try {
            // Any failure while reading EXIF is treated as orientation 1, so the photo's stored
            // size is used as is.
            orientation = new ExifInterface(photo.getAbsolutePath()).getAttributeInt("Orientation", 1);
        } catch (Throwable ignore) {
            orientation = 1;
        }

        // These EXIF orientations turn the photo by a quarter, swapping its sides.
        boolean swapsSides = SetsKt.setOf(6, 8, 5, 7).contains(orientation);
        int orientedWidth = swapsSides ? rawHeight : rawWidth;
        int orientedHeight = swapsSides ? rawWidth : rawHeight;
        // A null filter is replaced with acceptAll, so the picker always gets a filter.
        Function2<Integer, Integer, Boolean> filter = sizeFilter != null
                ? sizeFilter
                : (candidateWidth, candidateHeight) -> acceptAll(candidateWidth, candidateHeight);
        return VideoSizePicker.instance.pick(orientedWidth, orientedHeight, filter);
    }

    public final Map<String, Object> buildPreview(Context context, File photo, RenderStyle style, int overlayOffsetY, Pair<Integer, Integer> dimensions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(photo, "photo");
        Intrinsics.checkNotNullParameter(style, "style");
        Intrinsics.checkNotNullParameter(dimensions, "dimensions");
        // First is the width and second is the height, as produced by outputSizeFor.
        int width = dimensions.getFirst();
        int height = dimensions.getSecond();

        String previewId = UUID.randomUUID().toString();
        File base = new File(context.getCacheDir(), "pd_lyric_preview_" + previewId + "_base.png");
        File words = new File(context.getCacheDir(), "pd_lyric_preview_" + previewId + "_words.png");

        Bitmap overlay;
        try {
            renderBaseImage(context, base, width, height, photo, style);

            // Two fixed sample words with start and end times in microseconds: 0 to 1.2 s and 1.2
            // to 2.6 s.
            List<WordTiming> timings = CollectionsKt.listOf(
                    new WordTiming("يا", 0L, 1_200_000L, false),
                    new WordTiming("حبيبي", 1_200_000L, 2_600_000L, false)
            );
            // Placement is resolved before the renderer is built, so the renderer never receives
            // "auto"; the base image uses the unresolved style, which only affects the watermark.
            RenderStyle resolved = resolvePlacement(photo, style);
            LyricRenderer renderer = new LyricRenderer(timings, overlayOffsetY, width, height, resolved);
            Pair<Integer, Integer> metrics = renderer.measure();

            overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(overlay, "createBitmap(...)");
            try {
                Canvas canvas = new Canvas(overlay);
                // 1,350,000 µs is 1.35 s, inside the second word's span, so the overlay shows the
                // effect part-way through.
                renderer.draw(canvas, 1_350_000L);

                try (FileOutputStream fos = new FileOutputStream(words)) {
                    if (!overlay.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        throw new IllegalStateException("Check failed.");
                    }
                }
            } finally {
                // The overlay bitmap is freed once written, whether or not compress succeeded.
                overlay.recycle();
            }

            return MapsKt.mapOf(
                    TuplesKt.to("backgroundUri", "file://" + base.getAbsolutePath()),
                    TuplesKt.to("wordsUri", "file://" + words.getAbsolutePath()),
                    TuplesKt.to("width", width),
                    TuplesKt.to("height", height),
                    TuplesKt.to("textWidth", metrics.getFirst()),
                    TuplesKt.to("textHeight", metrics.getSecond())
            );
        } catch (Throwable error) {
            // Removes whichever files were already written; delete simply returns false for a file
            // that does not exist.
            base.delete();
            words.delete();
            throw sneakyThrow(error);
        }
    }

    /**
     * Returns the style unchanged unless its placement is "auto". Otherwise it shrinks the photo
     * to a 96x96 thumbnail, with no regard for aspect ratio, and returns a copy of the style set
     * to the calmest of nine regions. A photo that cannot be decoded falls back to "center".
     */
    public final RenderStyle resolvePlacement(File photo, RenderStyle style) {
        Intrinsics.checkNotNullParameter(photo, "photo");
        Intrinsics.checkNotNullParameter(style, "style");
        if (!Intrinsics.areEqual(style.placement(), "auto")) {
            return style;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Aims for roughly 160 px on the longer side: 4000x3000 gives 4000 / 160 = 25. If the
        // bounds decode failed, both sides are -1, which gives 0 and is raised to 1.
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 160);
        Bitmap source = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        if (source == null) {
            // In the default mask 254 every bit but the lowest is set, so only the first argument,
            // placement, is replaced and all other fields are copied from style.
            return RenderStyle.copy$default(style, "center", null, null, null, null, false, null, null, 254, null);
        }

        try {
            // Nearest-neighbour scaling is enough for a contrast score; the call may return source
            // itself if it is already 96x96, which is why scaled and source are compared before
            // recycling.
            Bitmap scaled = Bitmap.createScaledBitmap(source, 96, 96, false);
            Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
            try {
                int orientation;
                try {
                    // The orientation is applied while reading pixels through pixelAtOrientation
                    // instead of rotating the thumbnail, so anchors refer to the upright image.
                    orientation = new ExifInterface(photo.getAbsolutePath()).getAttributeInt("Orientation", 1);
                } catch (Throwable ignore) {
                    orientation = 1;
                }

                // Anchors are fractions of the thumbnail's width and height: three columns at 26%,
                // 50% and 74% and three rows at 24%, 54% and 79%.
                List<Pair<String, Pair<Float, Float>>> candidates = CollectionsKt.listOf(
                        TuplesKt.to("top", TuplesKt.to(0.50F, 0.24F)),
                        TuplesKt.to("leftTop", TuplesKt.to(0.26F, 0.24F)),
                        TuplesKt.to("rightTop", TuplesKt.to(0.74F, 0.24F)),
                        TuplesKt.to("center", TuplesKt.to(0.50F, 0.54F)),
                        TuplesKt.to("leftCenter", TuplesKt.to(0.26F, 0.54F)),
                        TuplesKt.to("rightCenter", TuplesKt.to(0.74F, 0.54F)),
                        TuplesKt.to("bottom", TuplesKt.to(0.50F, 0.79F)),
                        TuplesKt.to("leftBottom", TuplesKt.to(0.26F, 0.79F)),
                        TuplesKt.to("rightBottom", TuplesKt.to(0.74F, 0.79F))
                );

                // Picks the candidate area with the least local contrast, so the words sit on a calm region.
                String bestPlacement = "center";
                double bestScore = Double.POSITIVE_INFINITY;
                for (Pair<String, Pair<Float, Float>> entry : candidates) {
                    String name = entry.getFirst();
                    Pair<Float, Float> anchor = entry.getSecond();
                    // The window is about 43 by 21 pixels around the anchor; for "top", x = 48 and
                    // y = 23 give columns 27..69 and rows 13..33.
                    int x = (int) (anchor.getFirst() * 96);
                    int y = (int) (anchor.getSecond() * 96);
                    int minX = Math.max(1, x - 21);
                    // Upper bounds stop at 95, and until excludes them, so the +1 neighbours read
                    // below stay inside 0..95.
                    int maxX = Math.min(95, x + 22);
                    int minY = Math.max(1, y - 10);
                    int maxY = Math.min(95, y + 11);
                    double score = 0.0;

                    // Samples every second row and column; for "top" the rows are 13, 15, ..., 33.
                    IntProgression yRange = RangesKt.step(RangesKt.until(minY, maxY), 2);
                    int startY = yRange.getFirst();
                    int endY = yRange.getLast();
                    int stepY = yRange.getStep();
                    // An empty progression skips the loop instead of running it once.
                    if ((stepY > 0 && startY <= endY) || (stepY < 0 && endY <= startY)) {
                        int currentY = startY;
                        while (true) {
                            IntProgression xRange = RangesKt.step(RangesKt.until(minX, maxX), 2);
                            int startX = xRange.getFirst();
                            int endX = xRange.getLast();
                            int stepX = xRange.getStep();
                            if ((stepX > 0 && startX <= endX) || (stepX < 0 && endX <= startX)) {
                                int currentX = startX;
                                while (true) {
                                    // Adds the brightness difference to the right-hand neighbour
                                    // and to the neighbour below; busy texture and edges raise the
                                    // score, flat areas keep it low.
                                    score += Math.abs(luminance(pixelAtOrientation(orientation, scaled, 96, currentX, currentY)) - luminance(pixelAtOrientation(orientation, scaled, 96, currentX + 1, currentY)))
                                            + Math.abs(luminance(pixelAtOrientation(orientation, scaled, 96, currentX, currentY)) - luminance(pixelAtOrientation(orientation, scaled, 96, currentX, currentY + 1)));
                                    if (currentX == endX) break;
                                    currentX += stepX;
                                }
                            }
                            if (currentY == endY) break;
                            currentY += stepY;
                        }
                    }

                    // The strict comparison keeps the earlier candidate on ties, so list order
                    // decides between equally calm regions; the first candidate always beats the
                    // starting infinity.
                    if (score < bestScore) {
                        bestScore = score;
                        bestPlacement = name;
                    }
                }

                RenderStyle result = RenderStyle.copy$default(style, bestPlacement, null, null, null, null, false, null, null, 254, null);
                // The thumbnail is freed on both the return and the throw path, and only if it is
                // a separate bitmap; source is freed by the outer finally.
                if (scaled != source) {
                    scaled.recycle();
                }
                return result;
            } catch (Throwable throwable) {
                if (scaled != source) {
                    scaled.recycle();
                }
                throw throwable;
            }
        } finally {
            source.recycle();
        }
    }

    /**
     * Builds a RenderStyle from loosely typed options. Every value is read through toString, so
     * positions may arrive as numbers or strings. Missing options take defaults, and any value
     * outside the allowed sets throws.
     */
    public final RenderStyle parseStyleOptions(Map<?, ?> options) {
        Intrinsics.checkNotNullParameter(options, "options");

        Object xValue = options.get("positionX");
        String xText = xValue != null ? xValue.toString() : null;
        // Text that does not parse as a float becomes null and is treated the same as a missing
        // position.
        Float xPoint = xText != null ? StringsKt.toFloatOrNull(xText) : null;

        Object yValue = options.get("positionY");
        String yText = yValue != null ? yValue.toString() : null;
        Float yPoint = yText != null ? StringsKt.toFloatOrNull(yText) : null;

        // Positions must lie within 0.1..0.9 inclusive; the absolute-value test fails for
        // infinities and NaN, so those are rejected too.
        if ((xPoint != null && (!(Math.abs(xPoint) <= Float.MAX_VALUE) || RangesKt.rangeTo(0.1F, 0.9F).contains(xPoint) != true))
                || (yPoint != null && (!(Math.abs(yPoint) <= Float.MAX_VALUE) || RangesKt.rangeTo(0.1F, 0.9F).contains(yPoint) != true))) {
            throw new IllegalArgumentException("موضع الكلمات خارج حدود الفيديو.");
        }

        Object placementValue = options.get("placement");
        String placement = placementValue != null ? placementValue.toString() : null;
        if (placement == null) {
            // A missing placement defaults to "center", not "auto", so automatic placement happens
            // only when it is asked for.
            placement = "center";
        }

        Object fontValue = options.get("font");
        String font = fontValue != null ? fontValue.toString() : null;
        if (font == null) {
            font = "modern";
        }

        Object sizeValue = options.get("size");
        String size = sizeValue != null ? sizeValue.toString() : null;
        if (size == null) {
            size = "medium";
        }

        Object effectValue = options.get("effect");
        String effect = effectValue != null ? effectValue.toString() : null;
        if (effect == null) {
            effect = "karaoke";
        }

        Object backdropValue = options.get("backdrop");
        String backdrop = backdropValue != null ? backdropValue.toString() : null;
        if (backdrop == null) {
            backdrop = "none";
        }

        // All five names are checked together and share one error.
        if (!placementNames.contains(placement)
                || !fontNames.contains(font)
                || !sizeNames.contains(size)
                || !effectNames.contains(effect)
                || !backdropNames.contains(backdrop)) {
            throw new IllegalArgumentException("خيارات تنسيق الكلمات غير صالحة.");
        }

        // The watermark option must be absent or a Boolean; a string such as "false" is rejected,
        // not read.
        if (options.get("watermark") != null && !(options.get("watermark") instanceof Boolean)) {
            throw new IllegalArgumentException("خيار العلامة المائية غير صالح.");
        }

        // Only an explicit false turns the watermark off; a missing option leaves it on.
        boolean watermark = !Intrinsics.areEqual(options.get("watermark"), false);
        return new RenderStyle(placement, font, size, effect, backdrop, watermark, xPoint, yPoint);
    }

    /**
     * Checks 1..2500 raw entries and turns each into a cleaned word with times in microseconds and
     * a line-end flag. Words that clean to empty or are marked success=false are dropped, but only
     * after their fields pass validation. The result must be non-empty, and its start times must
     * never decrease.
     */
    public final List<WordTiming> parseWordTimings(List<?> raw) {
        List<WordTiming> timings = new ArrayList<>();
        Intrinsics.checkNotNullParameter(raw, "raw");
        int rawCount = raw.size();
        if (1 > rawCount || rawCount >= 2_501) {
        throw new IllegalArgumentException("عدد كلمات الأغنية يتجاوز الحد.");
        }

        // Bracket depth carries over between words, so a bracketed span may cover several words.
        int depth = 0;
        for (Object entry : raw) {
                Map<?, ?> map = entry instanceof Map<?, ?> m ? m : null;
                // Any entry that is not a map fails the whole list.
                if (map == null) {
                throw new IllegalStateException("ملف توقيت الكلمات غير صالح.");
                }

                Object rawWord = map.get("word");
                String word = rawWord != null ? rawWord.toString() : null;
                if (word == null) {
                word = "";
                }

                Object startSec = map.get("startS");
                // Only Number values count; a string such as "1.5" becomes null and fails the
                // check below.
                Double start = startSec instanceof Number numStart ? numStart.doubleValue() : null;

                Object endSec = map.get("endS");
                Double end = endSec instanceof Number numEnd ? numEnd.doubleValue() : null;

                // The word may have at most 120 characters, and the times must satisfy 0 <= start
                // <= end < 600 seconds. The comparisons are negated so that NaN, which fails every
                // comparison, is rejected as well.
                if (word.length() > 120 || start == null || end == null || !(Math.abs(start) <= Double.MAX_VALUE) || !(Math.abs(end) <= Double.MAX_VALUE) || !(start >= 0.0) || !(end >= start) || !(end < 600.0)) {
                throw new IllegalArgumentException("تعذر مطابقة توقيت الكلمات مع المقطع.");
                }

                StringBuilder cleanedBuilder = new StringBuilder(word.length());
                for (int i = 0; i < word.length(); i++) {
                char ch = word.charAt(i);
                switch (ch) {
                        // Opening brackets are never kept, and closing ones are dropped even when
                        // unmatched; depth never goes below zero. Example: the words "(la", "la)"
                        // and "hey" clean to "", "" and "hey".
                        case '(', '[', '{' -> depth++;
                        case ')', ']', '}' -> {
                        if (depth > 0) depth--;
                        }
                        default -> {
                        if (depth == 0) {
                                cleanedBuilder.append(ch);
                        }
                        }
                }
                }
                String cleaned = cleanedBuilder.toString();

                // Removes combining marks, the Arabic tatweel U+0640, zero-width characters and
                // left-to-right or right-to-left marks, so the visible word length and its last
                // character are measured on base letters only.
                String strippedDiacritics = new Regex("[\\p{M}\\u0640\\u200B\\u200C\\u200D\\u200E\\u200F]")
                        .replace(cleaned, "");
                // Newlines become spaces before trimming, so a word spread over lines becomes one
                // line of text.
                String normalized = StringsKt.trim(StringsKt.replace(strippedDiacritics, '\n', ' ', false)).toString();

                // A missing success value counts as success; only an explicit false drops the
                // word.
                if (normalized.length() > 0 && !Intrinsics.areEqual(map.get("success"), false)) {
                    // The sentence-ending punctuation set includes the Arabic comma, question mark
                    // and semicolon.
                    Set<Character> softEndings = SetsKt.setOf('،', '؟', '.', '!', '؛');
                    boolean explicitLineBreak = Intrinsics.areEqual(map.get("lineEnd"), true)
                            || StringsKt.contains(word, '\n', false);

                    // Seconds are multiplied by one million and truncated toward zero: 1.25 s
                    // becomes 1,250,000 µs.
                    timings.add(new WordTiming(
                            normalized,
                            (long) (start * 1_000_000),
                            (long) (end * 1_000_000),
                            explicitLineBreak || softEndings.contains(StringsKt.last(normalized))
                    ));
                    }
            }

        if (timings.isEmpty()) {
            throw new IllegalArgumentException("لا توجد كلمات موثوقة مرتبة قابلة للمزامنة.");
        }

        boolean hasUnorderedPair = false;
        // Compares only neighbouring start times; equal starts and overlapping spans pass. Starts
        // of 1.0 s followed by 0.9 s fail.
        List<Pair<WordTiming, WordTiming>> pairs = CollectionsKt.zipWithNext(timings);
        for (Pair<WordTiming, WordTiming> pair : pairs) {
            WordTiming first = pair.getFirst();
            WordTiming second = pair.getSecond();
            if (first.getStart() > second.getStart()) {
                hasUnorderedPair = true;
                break;
            }
        }

        if (hasUnorderedPair) {
            throw new IllegalArgumentException("لا توجد كلمات موثوقة مرتبة قابلة للمزامنة.");
        }

        return timings;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(error), so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}
