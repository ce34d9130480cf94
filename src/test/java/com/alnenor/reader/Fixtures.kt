package com.alnenor.reader

import android.net.Uri
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: inputs they make themselves, and a thread off Robolectric's main one. */
object Fixtures {
    private val worker = Executors.newSingleThreadExecutor()

    /** Room refuses queries on the main thread, which is the test thread here. */
    fun <T> io(block: () -> T): T = worker.submit(block).get()

    /** Lets the activity's store work and the main-thread posts it causes run to their end. */
    fun settle(activity: MainActivity) = repeat(3) {
        activity.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    val dir: File get() = RuntimeEnvironment.getApplication().cacheDir

    fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(dir, name).apply { writeBytes(bytes) })

    /** A ZIP whose first entry is stored uncompressed, as an EPUB's mimetype entry must be. */
    fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEachIndexed { i, (name, text) ->
                val bytes = text.toByteArray()
                zip.putNextEntry(ZipEntry(name).apply {
                    if (i == 0) {
                        method = ZipEntry.STORED; size = bytes.size.toLong()
                        crc = CRC32().apply { update(bytes) }.value
                    }
                })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun epub(text: String = "chapter") = zip("mimetype" to "application/epub+zip", "OEBPS/ch1.xhtml" to text)
}
