/*
 * Room row keyed by a question text, counting how often that question was answered wrong.
 */
package valdavia.game.calcfast.storedata

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class FailEntity(@field:PrimaryKey var calculation: String) {
    var nrFails = 0

}
