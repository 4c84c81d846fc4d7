/*
 * Decodes QR code text from images, and gets those images from screens, image files or the
 * clipboard. Each image source returns a BufferedImage, or null or an empty list when it fails.
 * decode builds one luminance source and tries a hybrid binarizer, then a global-histogram one. If
 * neither finds a code, it scans an inverted copy. toBuffered converts other AWT images so that
 * every source gives decode the same image type.
 */
package com.nx.most.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

object QrImage {

    /**
     * TRY_HARDER trades speed for better detection, only QR codes are looked for, and payload
     * bytes are read as UTF-8.
     */
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /** 解析图片中的所有二维码文本（在调用线程同步执行） */
    fun decode(image: BufferedImage): List<String> {
        val source = luminance(image)
        val reader = QRCodeMultiReader()
        var texts = listOf<String>()
        // The loop stops at the first binarizer that yields any non-blank text, so the
        // global-histogram pass runs only when the hybrid pass finds nothing.
        for (binarizer in listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))) {
            val bitmap = BinaryBitmap(binarizer)
            texts = try {
                reader.decodeMultiple(bitmap, hints)
                    .mapNotNull { it.text?.trim()?.takeIf { t -> t.isNotEmpty() } }
            } catch (e: NotFoundException) {
                // Any failure counts as "nothing found", so the next binarizer still gets a turn.
                emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            if (texts.isNotEmpty()) break
        }
        if (texts.isEmpty()) {
            // 深色模块背景兜底：反相后再扫一次
            texts = runCatching {
                // The inverted pass only trims each result and does not drop blank texts.
                val inverted = BinaryBitmap(HybridBinarizer(source.invert()))
                reader.decodeMultiple(inverted, hints)
                    .mapNotNull { it.text?.trim() }
            }.getOrDefault(emptyList())
        }
        // This collapses a code seen twice, for example ["a", "a"] becomes ["a"].
        return texts.distinct()
    }

    private fun luminance(image: BufferedImage): LuminanceSource {
        val w = image.width
        val h = image.height
        // Passing w as the scan size gives packed ARGB ints row by row, w*h values in all.
        val pixels = image.getRGB(0, 0, w, h, null, 0, w)
        return RGBLuminanceSource(w, h, pixels)
    }

    /** 逐屏截屏（多分辨率用最大） */
    fun captureScreens(): List<BufferedImage> {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // Returns before any Robot is created, because screen capture needs a display.
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        return env.screenDevices.mapNotNull { device ->
            runCatching {
                val bounds = device.defaultConfiguration.bounds
                val robot = Robot(device)
                val multi = robot.createMultiResolutionScreenCapture(bounds)
                // On a scaled display this keeps the variant with the most pixels, so 3840x2160 is
                // chosen over 1920x1080.
                val img = multi.resolutionVariants.maxByOrNull {
                    it.getWidth(null) * it.getHeight(null)
                }
                // A screen whose capture throws is dropped, and the other screens are still
                // returned.
                img?.let { toBuffered(it) }
            }.getOrNull()
        }
    }

    /** 读图片文件 */
    fun read(file: File): BufferedImage? = runCatching { ImageIO.read(file) }.getOrNull()

    /** 剪贴板图片 */
    fun clipboardImage(): BufferedImage? = runCatching {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        // Returns null when the clipboard holds no image, and any exception also ends as null.
        if (cb.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            (cb.getData(DataFlavor.imageFlavor) as? Image)?.let { toBuffered(it) }
        } else {
            null
        }
    }.getOrNull()

    private fun toBuffered(img: Image): BufferedImage {
        // Buffered images are returned as they are, not redrawn.
        if (img is BufferedImage) return img
        // getWidth and getHeight give -1 while the size is unknown, and BufferedImage needs
        // positive sizes.
        val w = img.getWidth(null).coerceAtLeast(1)
        val h = img.getHeight(null).coerceAtLeast(1)
        // TYPE_INT_RGB has no alpha channel, so transparent areas end up black.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g: Graphics2D = out.createGraphics()
        g.drawImage(img, 0, 0, null)
        g.dispose()
        return out
    }
}
