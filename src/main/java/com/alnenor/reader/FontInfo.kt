/*
 * Reads a TrueType or OpenType font's header, table directory, name table and OS/2 table to build
 * a FontInfo with English family, Chinese family, weight and italic flag. The file and byte-array
 * entry points each wrap their source in a bounds-checked read callback and pass it to parse(size,
 * read). That core routine fetches only the 12-byte header, the directory and the two tables it
 * uses. Unknown formats, out-of-range offsets and a missing name table or family name return null.
 * displayName then prefers the Chinese name, then ALIASES, then the English family.
 */
package com.alnenor.reader

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * 字体本身的元信息（家族名、字重、斜体），从字体文件直接读出。
 *
 * 显示名走一条优先级：文件里的中文家族名（与英文名不同时）优先；
 * 缺了就走 [ALIASES] 的硬编码，再缺才显示技术名。
 */
data class FontInfo(
    val family: String,
    val familyZh: String?,
    /** OpenType usWeightClass：400=常规，500=中等，700=粗体，取值 1-1000 */
    val weight: Int,
    val italic: Boolean,
) {
    /**
     * 显示给用户看的名字。
     */
    val displayName: String
        get() = familyZh?.takeIf { it != family } ?: ALIASES[family] ?: family

    /**
     * 解析字体字节流。
     * 失败（格式不认识、被截断、里面没有 name 表）统统返回 null。
     */
    companion object {
        /** 文件头几个字节能认出的格式；其他一律不碰。 */
        fun formatOf(head: ByteArray, len: Int): String? {
            // A TrueType header starts 00 01 00 00 or "true", and "OTTO" marks CFF-based OpenType;
            // callers pass the 12-byte header, so four bytes are always present there.
            if (len < 4) return null
            val tag = String(head, 0, 4, Charsets.ISO_8859_1)
            return when {
                head[0] == 0.toByte() && head[1] == 1.toByte() &&
                    head[2] == 0.toByte() && head[3] == 0.toByte() -> "ttf"
                tag == "true" -> "ttf"
                tag == "OTTO" -> "otf"
                else -> null
            }
        }

        /**
         * 给能识别但 app 又渲染不了的格式一个具体理由。
         * 认不出的返回 null。
         */
        fun unsupportedReason(head: ByteArray, len: Int): String? {
            // Kept apart from formatOf, so collections and WOFF files get an explanation rather
            // than a bare rejection.
            if (len < 4) return null
            val tag = String(head, 0, 4, Charsets.ISO_8859_1)
            return when (tag) {
                "ttcf" -> "这是字体集合（TTC/OTC），请改用单个的 TTF 或 OTF 文件"
                "wOFF", "wOF2" -> "这是网页字体（WOFF），请改用 TTF 或 OTF 文件"
                else -> null
            }
        }

        private const val EN_US = 0x0409
        private const val ZH_CN = 0x0804

        private fun Map<Pair<Int, Int>, String>.pick(nameId: Int, langId: Int): String? =
            this[nameId to langId]
        /**
         * Falls back to the first record with this name id in readNames' insertion order, whatever
         * its language.
         */
        private fun Map<Pair<Int, Int>, String>.english(nameId: Int): String? =
            pick(nameId, EN_US) ?: entries.firstOrNull { it.key.first == nameId }?.value

        /** 从文件读。随机访问，避免把字体整读进内存。 */
        @Throws(IOException::class)
        fun parse(file: File): FontInfo? {
            // use closes the file even when parse returns early with null.
            RandomAccessFile(file, "r").use { raf ->
                return parse(raf.length()) { off, len ->
                    // 越界的读取返回 null
                    if (off < 0 || len < 0 || off + len > raf.length()) return@parse null
                    val buf = ByteArray(len)
                    raf.seek(off); raf.readFully(buf)
                    buf
                }
            }
        }

        /** 从内存读。 */
        fun parse(bytes: ByteArray): FontInfo? = parse(bytes.size.toLong()) { off, len ->
            if (off < 0 || len < 0 || off + len > bytes.size) null
            else bytes.copyOfRange(off.toInt(), off.toInt() + len)
        }

        /**
         * read must return null for ranges outside the source; every failure below maps that null
         * to a null result.
         */
        fun parse(size: Long, read: (off: Long, len: Int) -> ByteArray?): FontInfo? {
            val head = read(0, 12) ?: return null
            if (formatOf(head, 12) == null) return null
            // numTables sits at header offset 4; capping it at 200 limits the directory read to
            // 3200 bytes.
            val n = head.u16At(4)
            if (n !in 1..200) return null

            // Each 16-byte record holds the tag, a checksum, the offset at +8 and the length at
            // +12.
            val dir = read(12L, n * 16) ?: return null
            var name: ByteArray? = null
            var os2: ByteArray? = null
            for (i in 0 until n) {
                val p = i * 16
                val tag = String(dir, p, 4, Charsets.ISO_8859_1)
                val off = dir.u32At(p + 8)
                val len = dir.u32At(p + 12)
                // Both values are unsigned 32-bit Longs, so the sum cannot overflow; oversized or
                // out-of-file tables are skipped.
                if (len > 1_000_000 || off + len > size) continue
                when (tag) {
                    "name" -> name = read(off, len.toInt())
                    "OS/2" -> os2 = read(off, len.toInt())
                }
            }
            val names = readNames(name ?: return null)
            // 家族名优先取 typographic family（16），没有再取 family（1）
            val family = names.english(NAME_ID_FAMILY) ?: names.english(NAME_ID_FAMILY_SHORT)
                ?: return null
            // Only records with language 0x0804 count as Chinese; other Chinese locales are
            // ignored.
            val familyZh = names.pick(NAME_ID_FAMILY, ZH_CN)
                ?: names.pick(NAME_ID_FAMILY_SHORT, ZH_CN)

            var weight = 400
            // fsSelection is at OS/2 offset 62, and its bit 0 marks italic, so the table needs at
            // least 64 bytes.
            var italic = os2 != null && os2.size >= 64 && (os2.u16At(62) and 0x01) != 0
            if (os2 != null && os2.size >= 6) {
                // usWeightClass is at offset 4; values outside 1..1000, including 0, fall back to
                // 400.
                weight = os2.u16At(4).takeIf { it in 1..1000 } ?: 400
            }
            // Subfamily text such as "Bold Italic" or "Oblique" also sets italic.
            if (!italic) {
                val sub = names.english(NAME_ID_SUBFAMILY) ?: names.english(NAME_ID_SUBFAMILY_SHORT).orEmpty()
                italic = sub.contains("italic", true) || sub.contains("oblique", true)
            }

            // A blank Chinese name becomes null, so displayName falls through to ALIASES.
            return FontInfo(family.trim(), familyZh?.trim()?.ifEmpty { null }, weight, italic)
        }

        /** (name id, language id) → value。只收 Windows 平台（编码 1/10）的 Unicode 名。 */
        private fun readNames(t: ByteArray): Map<Pair<Int, Int>, String> {
            // The name header gives the record count at 2 and the string-storage offset at 4;
            // records are 12 bytes from offset 6, so record 2 starts at 30.
            val out = LinkedHashMap<Pair<Int, Int>, String>()
            if (t.size < 6) return out
            val count = t.u16At(2)
            val strBase = t.u16At(4)
            for (i in 0 until count) {
                val p = 6 + i * 12
                if (p + 12 > t.size) break
                val platform = t.u16At(p)
                val enc = t.u16At(p + 2)
                val lang = t.u16At(p + 4)
                val nameId = t.u16At(p + 6)
                val len = t.u16At(p + 8)
                val off = strBase + t.u16At(p + 10)
                // Windows platform 3 with encoding 1 or 10 stores names as UTF-16BE.
                if (platform != 3 || (enc != 1 && enc != 10)) continue
                if (nameId !in NAME_IDS || off + len > t.size) continue
                // putIfAbsent keeps the first record when a name id and language repeat.
                out.putIfAbsent(nameId to lang, String(t, off, len, Charsets.UTF_16BE))
            }
            return out
        }

        private val NAME_IDS = setOf(1, 2, 16, 17)
        private const val NAME_ID_FAMILY = 16
        private const val NAME_ID_SUBFAMILY = 17
        private const val NAME_ID_FAMILY_SHORT = 1
        private const val NAME_ID_SUBFAMILY_SHORT = 2

        /** 英文家族名 → 中文通用名。仅当文件本身没有中文名时生效。 */
        val ALIASES = mapOf(
            "Noto Serif SC" to "思源宋体",
            "Noto Serif CJK SC" to "思源宋体",
            "Source Han Serif SC" to "思源宋体",
            "Noto Sans SC" to "思源黑体",
            "Noto Sans CJK SC" to "思源黑体",
            "Source Han Sans SC" to "思源黑体",
        )

        /**
         * Big-endian: bytes 01 90 give 400.
         */
        private fun ByteArray.u16At(p: Int): Int = ((this[p].toInt() and 0xFF) shl 8) or (this[p + 1].toInt() and 0xFF)
        private fun ByteArray.u32At(p: Int): Long =
            ((u16At(p).toLong()) shl 16) or u16At(p + 2).toLong()
    }
}
