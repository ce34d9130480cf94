/*
 * Checks incoming annotation JSON, renders annotations as Markdown, and turns a row back into
 * JSON. clean makes a storable Annotation from a client payload and the stored row, if any. It
 * throws IllegalArgumentException through require for a bad id, a row from another book, an
 * already deleted row or malformed fields. When old is given, the stored anchor fields win over
 * the payload. markdown numbers items in the order given.
 */
package com.alnenor.reader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object AnnotationData {
    val colors = setOf("yellow", "green", "blue", "pink")

    fun clean(bookId: String, data: JSONObject, old: Annotation?, now: Long): Annotation {
        val id = data.optString("id")
        // The id must be 8 to 80 letters, digits, underscores or hyphens; a missing id reads as an
        // empty string and fails.
        require(id.matches(Regex("[a-zA-Z0-9_-]{8,80}"))) { "笔记编号不正确" }
        require(old == null || old.bookId == bookId) { "笔记不属于这本书" }
        require(old?.deletedAt == null) { "这条笔记已经删除" }
        val location = data.optString("location")
        val excerpt = data.optString("excerpt").trim()
        val note = data.optString("note")
        val color = data.optString("color")
        require(location.isNotBlank() && location.length <= 300_000) { "文字位置过长或无效，请缩小选区" }
        require(excerpt.isNotEmpty() && excerpt.length <= 30_000) { "请选择 30000 字以内的内容" }
        require(note.length <= 30_000) { "笔记请控制在 30000 字以内" }
        require(color in colors) { "划线颜色不正确" }
        // A missing or non-numeric fraction becomes 0.0; for a new annotation a finite value is
        // then clamped, so 1.7 is stored as 1.0.
        val fraction = data.optDouble("fraction", 0.0)
        require(!fraction.isInfinite() && !fraction.isNaN()) { "阅读位置不正确" }
        // An existing annotation keeps its anchor (location, excerpt, position); only note and color change
        return Annotation(
            id, bookId, old?.location ?: location, old?.excerpt ?: excerpt, note, color,
            old?.fraction ?: fraction.coerceIn(0.0, 1.0),
            old?.chapter ?: data.optString("chapter").take(500).takeIf { it.isNotBlank() },
            old?.page ?: data.optInt("page").takeIf { it > 0 }, old?.createdAt ?: now, now, null
        )
    }

    /**
     * Drops carriage returns and prefixes every line with "> ", so "a\r\nb" becomes two quoted
     * lines.
     */
    private fun markdownQuote(text: String): String = text.replace("\r", "").split("\n").joinToString("\n") { "> $it" }

    fun markdown(title: String, items: List<Annotation>): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
        return buildString {
            append("# ").append(title.replace("\n", " ")).append(" · 划线与笔记\n\n")
            items.forEachIndexed { index, annotation ->
                append("## ").append(index + 1).append(". ").append(annotation.chapter?.replace("\n", " ") ?: "摘录").append("\n\n")
                // A page number wins when present; otherwise a fraction of 0.4567 prints as 45.7%.
                append(annotation.page?.let { "第 $it 页" } ?: "进度 ${String.format(Locale.ROOT, "%.1f", annotation.fraction * 100)}%")
                append(" · ").append(dateFormat.format(Date(annotation.createdAt))).append(" · ").append(annotation.color).append("\n\n")
                append(markdownQuote(annotation.excerpt)).append("\n\n")
                if (annotation.note.isNotBlank()) append(annotation.note).append("\n\n")
            }
        }
    }
}

/**
 * chapter and page go in as they are; org.json drops a key whose value is null.
 */
fun Annotation.toJson(): JSONObject = JSONObject()
    .put("id", id).put("location", location).put("excerpt", excerpt).put("note", note)
    .put("color", color).put("fraction", fraction).put("chapter", chapter)
    .put("page", page).put("createdAt", createdAt).put("updatedAt", updatedAt)
