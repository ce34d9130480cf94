package com.alnenor.reader

import org.json.JSONArray
import org.json.JSONObject

val Book.displayAuthor: String get() = BookMeta.author(custom, metaAuthor)

fun Book.toJson(): JSONObject {
    val coverStamp = BookMeta.coverStamp(custom)
    val coverUrl = when {
        // A new cover stamp changes the URL, so an image loaded from the previous URL is not
        // reused.
        coverStamp != null -> "https://appassets.androidplatform.net/covers/$id.custom.jpg?v=$coverStamp"
        hasCover -> "https://appassets.androidplatform.net/covers/$id.jpg"
        else -> null
    }
    // Stored JSON text that fails to parse becomes null; with org.json a null value leaves the key
    // out instead of failing the whole object.
    return JSONObject()
        .put("id", id)
        .put("fileName", fileName)
        .put("format", format)
        .put("size", size)
        .put("importedAt", importedAt)
        .put("updatedAt", updatedAt ?: importedAt)
        .put("meta", meta?.let { runCatching { JSONObject(it) }.getOrNull() })
        .put("custom", custom?.let { runCatching { JSONObject(it) }.getOrNull() })
        .put("metaTitle", metaTitle)
        // 不计自定义书名时的标题
        .put("originalTitle", this.copy(customTitle = null).title)
        .put("title", title)
        .put("author", this.displayAuthor)
        .put("metaAuthor", metaAuthor)
        .put("customTitle", customTitle)
        .put("pages", pages)
        .put("cover", coverUrl)
        .put("infoReady", infoReady)
        .put("lastReadAt", lastReadAt)
        .put("location", location)
        .put("progress", progress)
        .put("url", "https://appassets.androidplatform.net/books/$storedName")
        .put("chars", chars)
        .put("sectionChars", sectionChars?.let { runCatching { JSONArray(it) }.getOrNull() })
        .put("sectionUnits", sectionUnits?.let { runCatching { JSONArray(it) }.getOrNull() })
        .put("crop", crop?.let { runCatching { JSONObject(it) }.getOrNull() })
        .put("finishedAt", finishedAt)
}

/** sectionUnits 各节之和；没数据或解析失败返回 null。 */
fun Book.unitTotal(): Int? =
    sectionUnits?.let { runCatching { JSONArray(it) }.getOrNull() }?.let { arr ->
        (0 until arr.length()).sumOf { arr.optInt(it) }
    }

/**
 * Field names mirror the ones Book.toJson uses for location and timestamps.
 */
fun Bookmark.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("location", location)
    .put("fraction", fraction)
    .put("chapter", chapter)
    .put("excerpt", excerpt)
    .put("page", page)
    .put("createdAt", createdAt)
