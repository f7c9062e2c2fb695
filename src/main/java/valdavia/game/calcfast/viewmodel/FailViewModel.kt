/*
 * Hands the UI the topFails LiveData of whatever repository is passed in.
 */
package valdavia.game.calcfast.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import valdavia.game.calcfast.storedata.FailRepository

class FailViewModel: ViewModel() {

    fun getFails(repo: FailRepository) : LiveData<Array<String>> {
        return repo.topFails
    }

}
