/*
 * One font import's outcome: added face, duplicate name, or failure with reason.
 */
package com.alnenor.reader

sealed class FontImportResult {
    data class Added(val face: FontFace) : FontImportResult()
    data class Duplicate(val name: String) : FontImportResult()
    data class Failed(val name: String, val reason: String) : FontImportResult()
}
