/*
 * Decides whether a title is leftover junk and picks a display title: a non-blank custom title
 * wins, then a non-junk metadata title unless the format is PDF, then the file name without its
 * last extension.
 */
package com.alnenor.reader

/**
 * 书名清洗：判断是不是垃圾标题（"Untitled"、"Microsoft Word - ..." 等格式残留），以及按优先级取最终展示标题。
 */
object BookTitles {
    /** 常见的"文件格式/软件残留"模式：命中即视为垃圾标题。 */
    private val junk: List<Regex> = listOf(
        Regex("untitled\\b.*", RegexOption.IGNORE_CASE),
        Regex("(microsoft )?(powerpoint|word|excel)( presentation| document)?", RegexOption.IGNORE_CASE),
        Regex("microsoft (office )?(word|powerpoint|excel) - .*", RegexOption.IGNORE_CASE),
        Regex("(presentation|document|slide|book)\\s*\\d*", RegexOption.IGNORE_CASE),
        Regex(".*\\.(docx?|pptx?|xlsx?|pdf|tex|dvi|indd|txt|rtf|odt|epub|mobi|azw3?)", RegexOption.IGNORE_CASE),
        Regex("(演示文稿|文档|无标题|未命名|未知|新建文档)\\s*\\d*"),
    )

    fun isJunk(title: String): Boolean {
        val t = title.trim()
        if (t.isEmpty() || t.none { it.isLetterOrDigit() }) return true
        // The whole trimmed title must match a pattern, so "Document 3" is junk but "Document 3 of
        // Mars" is not.
        return junk.any { it.matches(t) }
    }

    /**
     * 展示标题：自定义 > (非 PDF 时的)元数据标题(非垃圾) > 文件名(去扩展名)。
     */
    fun display(customTitle: String?, metaTitle: String?, fileName: String, format: String): String {
        customTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val preferMeta = !format.equals("pdf", ignoreCase = true)
        if (preferMeta) {
            metaTitle?.trim()?.takeIf { it.isNotEmpty() && !isJunk(it) }?.let { return it }
        }
        // "a.b.epub" gives "a.b"; ".epub" would leave a blank stem, so the full name is kept.
        return fileName.substringBeforeLast('.').ifBlank { fileName }
    }
}
