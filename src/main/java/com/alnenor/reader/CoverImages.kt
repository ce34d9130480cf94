/*
 * Turns an image behind a URI into a scaled JPEG cover. savePending buffers at most 30 MiB,
 * decodes with ImageDecoder on API 28+ or BitmapFactory below, and shrinks the image to fitSize's
 * 720x960 bound. The JPEG goes to a .tmp file that is renamed to <id>.pending.jpg, so the final
 * name appears only after a complete write; failures return inside the Result.
 */
package com.alnenor.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** 封面图片解码缩放：只以 .pending.jpg 形式落盘。 */
object CoverImages {

    /** 不超过上限的等比尺寸；原图已更小就保持原样，永不放大。 */
    fun fitSize(w: Int, h: Int, maxW: Int = 720, maxH: Int = 960): Pair<Int, Int> {
        // Non-positive sizes give a 1x1 target instead of dividing by zero.
        if (w <= 0 || h <= 0) return 1 to 1
        // Example: 1440x960 gives s = min(1, 0.5, 1.0) = 0.5, so 720x480; 300x400 keeps s = 1.
        val s = minOf(1.0, minOf(maxW / w.toDouble(), maxH / h.toDouble()))
        return maxOf(1, (w * s).toInt()) to maxOf(1, (h * s).toInt())
    }

    /** 读取 uri 指向的图片，解码缩放后写成待定封面 <id>.pending.jpg。 */
    fun savePending(context: Context, uri: Uri, coversDir: File, id: String): Result<File> = runCatching {
        // 64 lowercase hex characters cannot include path separators, so the id stays a plain file
        // name inside coversDir.
        require(id.matches(Regex("[0-9a-f]{64}"))) { "书籍编号无效" }
        val bytes = ByteArrayOutputStream()
        val stream = context.contentResolver.openInputStream(uri) ?: error("无法打开图片")
        stream.use {
            val buf = ByteArray(64 * 1024)
            var total = 0
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                total += n
                // Checked after each chunk, so reading stops as soon as more than 30 MiB have
                // arrived.
                require(total <= 30 * 1024 * 1024) { "图片太大" }
                bytes.write(buf, 0, n)
            }
        }
        val data = bytes.toByteArray()
        val bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // API 28 以下无 ImageDecoder：先按 2 的幂采样解码，再缩放到上限内。
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            var sample = 1
            // Example: 6000x4000 keeps doubling until sample 8 gives 750x500, and fitSize then
            // scales that to 720x480.
            while (opts.outWidth / sample > 1440 || opts.outHeight / sample > 1920) sample *= 2
            val small = BitmapFactory.decodeByteArray(
                data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("图片已损坏")
            val (tw, th) = fitSize(small.width, small.height)
            if (tw != small.width || th != small.height) {
                Bitmap.createScaledBitmap(small, tw, th, true).also { small.recycle() }
            } else small
        } else {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, info, _ ->
                val (w, h) = fitSize(info.size.width, info.size.height)
                decoder.setTargetSize(w, h)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        val tmp = File(coversDir, "${id}.pending.jpg.tmp")
        try {
            FileOutputStream(tmp).use { out ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) { "封面保存失败" }
            }
            val destination = File(coversDir, "${id}.pending.jpg")
            check(tmp.renameTo(destination)) { "封面保存失败" }
            destination
        } finally {
            // Also runs after a successful rename, when tmp is already gone; it only clears a
            // partial file left by a failure.
            tmp.delete()
            bitmap.recycle()
        }
    }

}
