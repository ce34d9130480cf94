/*
 * Cleans book metadata JSON into a versioned object with length-capped text fields, and reads the
 * author and the cover stamp back from custom data. cleanMeta keeps only non-empty known fields.
 * cleanCustom keeps empty strings, may add a cover stamp, and returns null when nothing is left.
 * Invalid JSON gives null.
 */
package com.alnenor.reader

import org.json.JSONObject

object BookMeta {
    /**
     * Maximum kept length in characters for each accepted key; keys not listed here are dropped.
     */
    private val limits = mapOf(
        "title" to 200,
        "author" to 200,
        "translator" to 200,
        "publisher" to 200,
        "published" to 30,
        "isbn" to 30,
        "language" to 100,
        "description" to 5000
    )

    // Drops control characters except newline and tab, then truncates.
    private fun text(value: String, length: Int) = value.filter { it == '\n' || it == '\t' || it.code >= 0x20 }.take(length)

    fun cleanMeta(source: String?) = clean(source, false)

    fun cleanCustom(source: String?, coverStamp: Long? = null) = clean(source, true, coverStamp)

    private fun clean(source: String?, custom: Boolean, coverStamp: Long? = null): String? {
        // A null source is parsed as an empty object; unparseable text returns null.
        val json = runCatching { JSONObject(source ?: "{}") }.getOrNull() ?: return null
        val out = JSONObject().put("v", 1)
        limits.forEach { (key, length) ->
            if (!json.has(key) || json.isNull(key)) return@forEach
            val value = text(json.optString(key), length)
            // Custom data keeps empty strings, e.g. {"author":""} stays, so author() then returns
            // "" instead of the original.
            if (custom || value.isNotEmpty()) out.put(key, value)
        }
        if (custom && coverStamp != null && coverStamp > 0) out.put("cover", coverStamp)
        // Custom data holding only the version key counts as empty.
        return if (custom && out.length() == 1) null else out.toString()
    }

    /**
     * Uses the custom author whenever the key exists, even if empty; otherwise returns the
     * original.
     */
    fun author(custom: String?, original: String?) =
        runCatching { JSONObject(custom ?: "{}") }.getOrNull()?.takeIf { it.has("author") }?.optString("author") ?: original

    /**
     * Zero, negative, missing or unparseable values give null.
     */
    fun coverStamp(custom: String?) = runCatching { JSONObject(custom ?: "{}").optLong("cover", 0L) }
        .getOrNull()?.takeIf { it > 0L }
}
