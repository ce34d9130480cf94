package com.alnenor.reader

/**
 * Outcome of importing one book: added, duplicate of a stored book, or failure with reason.
 */
sealed class ImportResult {
    data class Added(val book: Book) : ImportResult()
    data class Duplicate(val name: String, val book: Book) : ImportResult()
    data class Failed(val name: String, val reason: String) : ImportResult()
}
