package com.alnenor.reader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReadingDao {
    /**
     * A span that ReadingTimer grew with late progress has the same key, so it replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(span: ReadingSpan)

    /** Stored spans summed per local calendar day (yyyy-MM-dd) and book. */
    @Query(
        "SELECT date(start / 1000, 'unixepoch', 'localtime') AS day, bookId, SUM(`end` - start) AS ms, " +
            "SUM(chars) AS chars, SUM(pages) AS pages FROM reading GROUP BY day, bookId ORDER BY day, bookId"
    )
    fun totals(): List<DayBookTotal>
}
