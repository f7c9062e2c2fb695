/*
 * Room database holding the fail table, shared as one lazily built process-wide instance.
 * getInstance checks sInstance, then checks again inside a lock on the class, so concurrent first
 * calls build it only once. The build uses the application context.
 */
package valdavia.game.calcfast.storedata

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [FailEntity::class], version = 2)
abstract class FailDatabase : RoomDatabase() {
    abstract fun failDao(): FailDao

    companion object {
        private var sInstance: FailDatabase? = null
        /**
         * Empty migration from version 1 to 2: Room moves to version 2 without running SQL, so
         * existing rows stay; without a migration, Room would throw when opening a version 1 file.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                //Intentionally empty.
            }
        }

        fun getInstance(context: Context): FailDatabase {
            if (sInstance == null) {
                synchronized(FailDatabase::class.java) {
                    if (sInstance == null) {
                        // The application context keeps the passed activity from being held for
                        // the database's lifetime.
                        sInstance = buildDatabase(context.applicationContext)
                    }
                }
            }
            return sInstance!!
        }

        private fun buildDatabase(appContext: Context): FailDatabase {
            return Room.databaseBuilder(appContext, FailDatabase::class.java, "fail-db")
                    .addMigrations(MIGRATION_1_2) //keeps the data (nr of failed attempts on this calculation)
                    .build()
        }

    }

}
