package com.alnenor.reader

interface AnnotationDao {
    fun put(annotation: Annotation)
    fun forBook(bookId: String): List<Annotation>
    /**
     * Looks up by id alone, so callers must check bookId, as clean() does.
     */
    fun get(id: String): Annotation?
    fun delete(bookId: String, id: String, now: Long)
}
