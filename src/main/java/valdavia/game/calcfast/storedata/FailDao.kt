/*
 * Room access to wrong-answer counts, one row per question text.
 */
package valdavia.game.calcfast.storedata

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface FailDao {
    @Update
    fun updateFail(fail: FailEntity)

    /**
     * Yields the question texts of at most three rows with the highest nrFails, and Room re-emits
     * the result as the table changes.
     */
    @Query("SELECT calculation FROM failentity ORDER BY nrFails DESC LIMIT 3")
    fun topFails(): LiveData<Array<String>>

    /**
     * Returns null when this text has no row yet, which tells the caller to insert instead of
     * update.
     */
    @Query("SELECT * FROM failentity WHERE calculation = :calculation")
    fun getFail(calculation: String): FailEntity?

    @Insert
    fun insertFail(fail: FailEntity)

    @Query("DELETE FROM failentity")
    fun deleteFails()
}
