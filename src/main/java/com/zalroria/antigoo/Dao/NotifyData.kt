package com.zalroria.antigoo.Dao

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** One stored push; uid is the push's cid. */
@Entity
data class NotifyData(
    @PrimaryKey val uid: String,
    val title: String,
    val text: String,
    val app: String,
    val action: String,
    val image: String,
    val type: Int,
    val icon: String
)

@Dao
interface NotifyDataDao {
    @Query("SELECT * FROM NotifyData")
    fun getAll(): List<NotifyData>

    // A push delivered again under the same cid replaces its row.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: NotifyData)

    @Query("DELETE FROM NotifyData")
    fun deleteAll()

    @Query("DELETE FROM NotifyData WHERE type != 1")
    fun deleteUnimportant()
}
