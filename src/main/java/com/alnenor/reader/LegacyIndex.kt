package com.alnenor.reader

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's old metadata index, `files/books.json`: a JSON array of books under the key names
 * that Book.toJson writes.
 */
object LegacyIndex {
    /**
     * An entry without id, fileName or format is skipped; text that is no JSON array gives an
     * empty list, so start-up never fails on a damaged file.
     */
    fun parse(text: String): List<Book> {
        val entries = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return (0 until entries.length()).mapNotNull { i ->
            val o = entries.optJSONObject(i) ?: return@mapNotNull null
            val id = o.text("id") ?: return@mapNotNull null
            Book(
                id = id,
                fileName = o.text("fileName") ?: return@mapNotNull null,
                format = o.text("format") ?: return@mapNotNull null,
                size = o.optLong("size"),
                importedAt = o.optLong("importedAt"),
                metaTitle = o.text("metaTitle"),
                metaAuthor = o.text("metaAuthor"),
                customTitle = o.text("customTitle"),
                pages = if (o.isNull("pages")) null else o.optInt("pages"),
                lastReadAt = if (o.isNull("lastReadAt")) null else o.optLong("lastReadAt"),
                location = o.text("location"),
                progress = if (o.isNull("progress")) null else o.optDouble("progress"),
                finishedAt = if (o.isNull("finishedAt")) null else o.optLong("finishedAt"),
            )
        }
    }

    /** A missing, null or empty value gives null. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }
}
