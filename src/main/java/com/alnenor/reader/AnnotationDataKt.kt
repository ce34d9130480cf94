@file:JvmName("AnnotationDataKt")

package com.alnenor.reader

import org.json.JSONObject

/**
 * org.json drops keys put with null, so a null chapter or page is omitted.
 */
fun Annotation.toJson(): JSONObject = JSONObject()
    .put("id", id).put("location", location).put("excerpt", excerpt).put("note", note)
    .put("color", color).put("fraction", fraction).put("chapter", chapter)
    .put("page", page).put("createdAt", createdAt).put("updatedAt", updatedAt)
