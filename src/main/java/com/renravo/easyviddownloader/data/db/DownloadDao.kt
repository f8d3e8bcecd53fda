/*
 * Room access to the downloads table. Public wrappers fix the status arguments for protected
 * parameterised queries. Ordering is createdAt and then id, so records created in the same
 * millisecond keep insertion order.
 */
package com.renravo.easyviddownloader.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class DownloadDao {
    /** Queued and running records, oldest first. */
    fun observeActive(): Flow<List<DownloadRecord>> =
        observeByStatus(DownloadStatus.QUEUED, DownloadStatus.RUNNING)

    /**
     * The id tie-break matters because createdAt comes from the clock and can repeat.
     */
    @Query("SELECT * FROM downloads WHERE status IN (:first, :second) ORDER BY createdAt ASC, id ASC")
    protected abstract fun observeByStatus(first: DownloadStatus, second: DownloadStatus): Flow<List<DownloadRecord>>

    /** Every record, newest first. */
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC, id DESC")
    abstract fun observeAll(): Flow<List<DownloadRecord>>

    /** Records left RUNNING by a killed process become FAILED. */
    suspend fun failInterrupted() = setStatus(
        DownloadStatus.RUNNING, DownloadStatus.FAILED,
        "The app was closed while this was downloading.", System.currentTimeMillis(),
    )

    /**
     * Changes every row in the from status in one statement and overwrites any earlier
     * errorMessage and finishedAt; callers learn no row count.
     */
    @Query("UPDATE downloads SET status = :to, errorMessage = :message, finishedAt = :now WHERE status = :from")
    protected abstract suspend fun setStatus(from: DownloadStatus, to: DownloadStatus, message: String, now: Long)

    @Insert
    abstract suspend fun insert(record: DownloadRecord): Long

    suspend fun queuedCount(): Int = countByStatus(DownloadStatus.QUEUED)

    @Query("SELECT COUNT(*) FROM downloads WHERE status = :status")
    protected abstract suspend fun countByStatus(status: DownloadStatus): Int

    /** The oldest QUEUED record. */
    suspend fun nextQueued(): DownloadRecord? = oldestByStatus(DownloadStatus.QUEUED)

    /**
     * Returns null when no row has the status, so nextQueued is null for an empty queue.
     */
    @Query("SELECT * FROM downloads WHERE status = :status ORDER BY createdAt ASC, id ASC LIMIT 1")
    protected abstract suspend fun oldestByStatus(status: DownloadStatus): DownloadRecord?

    @Update
    abstract suspend fun update(record: DownloadRecord)

    /**
     * Room matches the row by primary key only, so the other fields of the passed record need not
     * be current.
     */
    @Delete
    abstract suspend fun delete(record: DownloadRecord)

    suspend fun clearCompleted() = deleteByStatus(DownloadStatus.COMPLETED)

    /**
     * Removes only COMPLETED rows; FAILED and CANCELLED rows stay in history.
     */
    @Query("DELETE FROM downloads WHERE status = :status")
    protected abstract suspend fun deleteByStatus(status: DownloadStatus)
}
