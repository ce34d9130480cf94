/*
 * Describes an imported font and serializes it two ways: toJson adds a URL under
 * FontStore.FONTS_URL plus a format name, while sidecar keeps fileName, importedAt and familyZh.
 */
package com.alnenor.reader

import org.json.JSONObject

data class FontFace(
    val id: String,
    val ext: String,
    val fileName: String,
    val size: Long,
    val importedAt: Long,
    val info: FontInfo,
) {
    /**
     * Built from id and extension, e.g. id a1 with ext ttf gives a1.ttf, which the URL also uses.
     */
    val storedName get() = "$id.$ext"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("url", "${FontStore.FONTS_URL}$storedName")
        .put("format", if (ext == "otf") "opentype" else "truetype")
        .put("fileName", fileName)
        .put("size", size)
        .put("family", info.family)
        .put("name", info.displayName)
        .put("weight", info.weight)
        .put("italic", info.italic)

    fun sidecar(): JSONObject = JSONObject()
        .put("fileName", fileName)
        .put("importedAt", importedAt)
        .put("family", info.family)
        .put("familyZh", info.familyZh)
        .put("weight", info.weight)
        .put("italic", info.italic)
}
