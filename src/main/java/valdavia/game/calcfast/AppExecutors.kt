/*
 * Hands out one shared single-thread executor, so disk tasks submitted through it run one at a
 * time in submission order.
 */
package valdavia.game.calcfast

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AppExecutors {
    private val mDiskIO = Executors.newSingleThreadExecutor()

    fun diskIO() : Executor {
        return mDiskIO
    }
}
