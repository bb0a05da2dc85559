package com.alvidex.gateway.mms

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Compression d'image pour les envois MMS sortants : l'image est rétrécie et recompressée en
 * JPEG jusqu'à tenir dans la taille cible.
 */
object MmsImageCompressor {

    private const val TAG = "MmsImageCompressor"

    /** Côté long cible testé, par ordre décroissant. */
    private val SIDES = intArrayOf(1600, 1280, 1024, 800, 640, 480, 320, 240, 160)

    /** Qualité JPEG essayée pour chaque dimension, par ordre décroissant. */
    private val QUALITIES = intArrayOf(85, 72, 60, 48, 36)

    /**
     * Seuil du sous-échantillonnage au décodage : on divise par deux tant que le côté long
     * reste au moins à cette taille.
     */
    private const val DECODE_MAX_SIDE = 2048

    /** Les octets sont-ils décodables comme image ? */
    fun isDecodable(data: ByteArray): Boolean {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        return try {
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            // A bounds-only decode reads the header without allocating pixels; a failed header
            // gives non-positive sizes.
            bounds.outWidth > 0 && bounds.outHeight > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * JPEG tenant dans [targetBytes], ou `null` si rien n'y entre ou si les octets sont
     * illisibles.
     */
    fun compressToFit(data: ByteArray, targetBytes: Int): ByteArray? {
        if (targetBytes <= 0) {
            return null
        }

        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        try {
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        } catch (e: Exception) {
            return null
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }

        // Sous-échantillonnage en puissance de deux pour ne jamais allouer le plein format.
        var sample = 1
        // Halve until the long edge over twice the sample drops below 2048; for 5000 px this stops
        // at sample 2, so the decoded long edge is 2500 and 1250 is never reached.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= DECODE_MAX_SIDE) {
            sample *= 2
        }

        var base: Bitmap? = null
        try {
            val sampledOptions = BitmapFactory.Options()
            sampledOptions.inSampleSize = sample
            sampledOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
            base = BitmapFactory.decodeByteArray(data, 0, data.size, sampledOptions)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "Mémoire insuffisante pour décoder l'image", e)
            return null
        } catch (e: Exception) {
            return null
        }
        val bitmap = base ?: return null
        val rotation = exifRotation(data)
        try {
            val longEdge = max(bitmap.width, bitmap.height)
            // The first candidate is the long edge capped at 1600; smaller sizes are only added
            // below both, so a 1000 px image tries 1000, 800, 640 and so on.
            val sides = mutableListOf(min(longEdge, SIDES[0]))
            for (side in SIDES) {
                if (side < longEdge && side < SIDES[0]) {
                    sides.add(side)
                }
            }
            // Duplicates cannot arise here from the filter, but distinct keeps the list ordered
            // and unique.
            val candidates = sides.distinct()
            for (side in candidates) {
                // Estimation grossière du poids (côté² / 14) : les côtés manifestement trop
                // grands sont sautés, sauf le dernier.
                val estimate = side.toLong() * side / 14
                // The last candidate is always rendered, even when the estimate is over target, so
                // the smallest size still gets a real attempt before giving up.
                if (side != candidates.last() && estimate > targetBytes) {
                    continue
                }
                val variant = render(bitmap, side, rotation) ?: continue
                try {
                    for (q in QUALITIES) {
                        val out = ByteArrayOutputStream()
                        variant.compress(Bitmap.CompressFormat.JPEG, q, out)
                        if (out.size() <= targetBytes) {
                            return out.toByteArray()
                        }
                    }
                } finally {
                    // Each variant is freed before the next size is tried, so at most two bitmaps
                    // are live.
                    variant.recycle()
                }
            }
            return null
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "Mémoire insuffisante pendant la compression", e)
            return null
        } finally {
            // The decoded bitmap is freed on every path, including early returns from the loop.
            bitmap.recycle()
        }
    }

    /**
     * Copie de [src] réduite à [side] de côté long au plus, tournée selon [rotation] et posée
     * sur fond blanc ; `null` si la mémoire manque.
     */
    private fun render(src: Bitmap, side: Int, rotation: Int): Bitmap? {
        val scale = min(1f, side.toFloat() / max(src.width, src.height))
        val w = max(1, (src.width * scale).roundToInt())
        val h = max(1, (src.height * scale).roundToInt())

        // Une rotation d'un quart de tour échange largeur et hauteur.
        val swap = (rotation == 90 || rotation == 270)
        // Output dimensions follow the rotated frame, while w and h keep the unrotated scaled size
        // used by the matrix.
        val ow = if (swap) h else w
        val oh = if (swap) w else h

        val dst =
            try {
                Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                return null
            }
        val canvas = Canvas(dst)
        // White background so transparent pixels don't turn black in the JPEG.
        canvas.drawColor(Color.WHITE)

        val m = Matrix()
        // Scale first, then rotate about the origin, then translate back into view; this order
        // makes the translation values use the scaled size.
        m.postScale(w.toFloat() / src.width, h.toFloat() / src.height)
        when (rotation) {
            90 -> {
                m.postRotate(90f)
                // After a 90 degree turn the image lies at negative x, so it shifts right by its
                // new width h.
                m.postTranslate(h.toFloat(), 0f)
            }
            180 -> {
                m.postRotate(180f)
                m.postTranslate(w.toFloat(), h.toFloat())
            }
            270 -> {
                m.postRotate(270f)
                // After 270 degrees the image lies at negative y, so it shifts down by w.
                m.postTranslate(0f, w.toFloat())
            }
        }
        canvas.drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return dst
    }

    private fun exifRotation(data: ByteArray): Int {
        val orientation =
            try {
                ExifInterface(ByteArrayInputStream(data)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } catch (e: Exception) {
                // Unreadable EXIF is treated as no rotation.
                return 0
            }
        return when (orientation) {
            // Mirrored orientations only get the rotation; the flip is not applied.
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
    }
}
