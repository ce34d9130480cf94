package com.alnenor.reader

import android.net.Uri
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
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

    /** A Palm database whose record 0 carries a MOBI header of [version]. */
    fun mobi(version: Int) = ByteArray(136).also { b ->
        "BOOKMOBI".toByteArray().copyInto(b, 60)
        b[81] = 96
        "MOBI".toByteArray().copyInto(b, 96 + 16)
        b[96 + 39] = version.toByte()
    }

    /** An sfnt font with a name table of (name id, language, text) and an OS/2 table. */
    fun font(tag: ByteArray, names: List<Triple<Int, Int, String>>, weight: Int = 400, fsSelection: Int = 0): ByteArray {
        val strings = names.map { it.third.toByteArray(Charsets.UTF_16BE) }
        val name = ByteBuffer.allocate(6 + 12 * names.size + strings.sumOf { it.size })
            .putShort(0).putShort(names.size.toShort()).putShort((6 + 12 * names.size).toShort())
        var offset = 0
        names.forEachIndexed { i, (id, lang, _) ->
            name.putShort(3).putShort(1).putShort(lang.toShort()).putShort(id.toShort())
                .putShort(strings[i].size.toShort()).putShort(offset.toShort())
            offset += strings[i].size
        }
        strings.forEach { name.put(it) }
        val os2 = ByteBuffer.allocate(64).putShort(4, weight.toShort()).putShort(62, fsSelection.toShort())
        val tables = listOf("name" to name.array(), "OS/2" to os2.array())
        val out = ByteBuffer.allocate(12 + 32 + tables.sumOf { it.second.size }).put(tag).putShort(2).position(12)
        var at = 12 + 32
        tables.forEach { (t, data) -> out.put(t.toByteArray()).putInt(0).putInt(at).putInt(data.size); at += data.size }
        tables.forEach { out.put(it.second) }
        return out.array()
    }

    val TTF = byteArrayOf(0, 1, 0, 0)
    val OTF = "OTTO".toByteArray()
}
