/*
 * Room database with the four entity tables at schema version 1 and one DAO per table; open builds
 * it on the file "reader.db".
 */
package com.alnenor.reader

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Book::class, Bookmark::class, Annotation::class, ReadingSpan::class], version = 1, exportSchema = false)
abstract class BookDatabase : RoomDatabase() {
    abstract fun books(): BookDao
    abstract fun bookmarks(): BookmarkDao
    abstract fun annotations(): AnnotationDao
    abstract fun reading(): ReadingDao

    companion object {
        /**
         * Each call builds a new database object over the same file, so callers that share one
         * instance avoid duplicates.
         */
        fun open(context: Context) = Room.databaseBuilder(context, BookDatabase::class.java, "reader.db").build()
    }
}
