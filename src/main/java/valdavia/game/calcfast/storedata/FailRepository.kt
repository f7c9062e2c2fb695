/*
 * Single shared access point to fail counts. Writes go to the disk executor from AppExecutors, and
 * exceptions thrown while reading or scheduling are logged to Crashlytics instead of being passed
 * on. Reads return Room LiveData for observers.
 */
package valdavia.game.calcfast.storedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.crashlytics.android.Crashlytics

import valdavia.game.calcfast.AppExecutors
import valdavia.game.calcfast.gamelogic.Calculation

class FailRepository private constructor(private val mDatabase: FailDatabase,
                                         private val appExecutors: AppExecutors) {
    /**
     * Each read asks the DAO for a fresh LiveData; if that throws, an empty MutableLiveData with
     * no value is returned, so observers simply receive nothing.
     */
    val topFails: LiveData<Array<String>>
        get() = try {
            mDatabase.failDao().topFails()
        } catch(e: Exception) {
            Crashlytics.logException(e)
            MutableLiveData()
        }

    /**
     * Reads and then writes on the disk thread, so a question's count grows by one per call: the
     * first fail inserts 1, and later fails update it, e.g. 3 becomes 4.
     */
    fun incrementFail(calculation: Calculation) {
        // The try covers only handing the task to the executor; exceptions inside the task are
        // raised on the disk thread, not here.
        try {
            appExecutors.diskIO().execute {
                // The key is the displayed question text, so the same operands with another
                // operator get separate rows.
                var entity: FailEntity? = mDatabase.failDao().getFail(calculation.calculation)
                if (entity == null) { //add to database if not there already
                    entity = FailEntity(calculation.calculation)
                    entity.nrFails = 1
                    mDatabase.failDao().insertFail(entity)
                } else { //else update nr fails
                    entity.nrFails = entity.nrFails + 1
                    mDatabase.failDao().updateFail(entity)
                }
            }
        } catch(e: Exception) {
            Crashlytics.logException(e)
        }
    }

    fun deleteFails(){
        try {
            appExecutors.diskIO().execute {
                mDatabase.failDao().deleteFails()
            }
        } catch(e: Exception) {
            Crashlytics.logException(e)
        }
    }

    companion object {
        private var sInstance: FailRepository? = null

        /**
         * The arguments are used only on the first call; later calls return the existing instance
         * whatever is passed.
         */
        fun getInstance(database: FailDatabase, executors: AppExecutors): FailRepository {
            if (sInstance == null) {
                synchronized(FailRepository::class.java) {
                    if (sInstance == null) {
                        sInstance = FailRepository(database, executors)
                    }
                }
            }
            return sInstance!!
        }
    }
}
