/*
 * Checks font import through FontStore, using sfnt bytes built by Fixtures.font, and checks the
 * reader settings store. Each font is written to a cache file first, and the assertions compare
 * one string of file name, family, display name, weight and italic flag.
 */
package com.alnenor.reader

import com.alnenor.reader.Fixtures.OTF
import com.alnenor.reader.Fixtures.TTF
import com.alnenor.reader.Fixtures.file
import com.alnenor.reader.Fixtures.font
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FontAndSettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val fonts = FontStore(context)

    private fun import(name: String, bytes: ByteArray) = fonts.import(file(name, bytes))
    private fun FontFace.text() = "$fileName ${info.family} ${info.displayName} ${info.weight} ${info.italic}"

    @Test
    fun fontsAreImportedListedFromTheSidecarAndDeleted() {
        // Name id 1 gives the family, and the OS/2 weight 700 carries through to the face.
        val serif = font(TTF, listOf(Triple(1, 0x409, "Noto Serif SC"), Triple(2, 0x409, "Bold")), weight = 700)
        val face = (import("serif.ttf", serif) as FontImportResult.Added).face
        assertEquals("serif.ttf Noto Serif SC 思源宋体 700 false", face.text())
        // The same bytes under a new name are reported as a duplicate under that new name, and
        // list still holds one face.
        assertEquals(FontImportResult.Duplicate("copy.ttf"), import("copy.ttf", serif))
        assertEquals(listOf(face), fonts.list())
        // Id 16 names take the place of id 1 for the family, the 0x804 entry gives the display
        // name, and fsSelection 1 marks the face italic.
        val kai = font(OTF, listOf(Triple(1, 0x409, "Kai Std"), Triple(16, 0x409, "Kai"), Triple(16, 0x804, "楷体")), fsSelection = 1)
        val other = (import("kai.otf", kai) as FontImportResult.Added).face
        assertEquals("kai.otf Kai 楷体 400 true", other.text())
        assertEquals("opentype", other.toJson().getString("format"))
        // Rewriting the sidecar JSON changes what list reports, so list reads sidecars; the
        // missing fields come out as weight 400, not italic, and a display name equal to the
        // family.
        File(fonts.dir, "${face.id}.json").writeText("""{"family":"Side","fileName":"s.ttf","importedAt":1}""")
        assertEquals(listOf("s.ttf Side Side 400 false", other.text()), fonts.list().map { it.text() })
        // An id with a relative path is refused and returns false.
        assertFalse(fonts.delete("../${face.id}"))
        assertTrue(fonts.delete(face.id))
        assertEquals(listOf(other.id), fonts.list().map { it.id })
    }

    @Test
    fun unreadableFontKindsAreRefused() {
        // Each refusal is a Failed result with a user-facing reason: empty bytes, a collection
        // tag, a web-font tag, plain text, and a TrueType tag with no tables.
        fun reason(bytes: ByteArray) = (import("f", bytes) as FontImportResult.Failed).reason
        assertEquals("文件是空的", reason(ByteArray(0)))
        assertEquals("这是字体集合（TTC/OTC），请改用单个的 TTF 或 OTF 文件", reason("ttcf....".toByteArray()))
        assertEquals("这是网页字体（WOFF），请改用 TTF 或 OTF 文件", reason("wOF2....".toByteArray()))
        assertEquals("不是字体文件，只支持 TTF、OTF", reason("hello".toByteArray()))
        assertEquals("读不出字体名，文件可能已损坏", reason(TTF + ByteArray(8)))
        assertTrue(fonts.list().isEmpty())
    }

    @Test
    fun fontInfoFallsBackOnSubfamilyItalicAndNormalWeight() {
        // Weight 0 falls back to 400, the subfamily "Bold Oblique" gives italic, and the blank
        // 0x804 name is dropped, so displayName falls back to the family.
        val info = FontInfo.parse(font(TTF, listOf(Triple(1, 0x409, "Plain"), Triple(2, 0x409, "Bold Oblique"), Triple(1, 0x804, " ")), weight = 0))
        assertEquals(FontInfo("Plain", null, 400, true), info)
        assertEquals("Plain", info!!.displayName)
    }

    @Test
    fun readerSettingsSurviveANewStore() {
        assertEquals("{}", SettingsStore(context).reader())
        SettingsStore(context).saveReader("""{"font":"kai"}""")
        assertEquals("""{"font":"kai"}""", SettingsStore(context).reader())
        // The value is kept in a preferences file under filesDir, which is why a new SettingsStore
        // instance reads it back.
        assertTrue(File(context.filesDir, "datastore/settings.preferences_pb").exists())
    }
}
