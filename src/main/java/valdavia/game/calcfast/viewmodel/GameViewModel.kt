/*
 * Runs one arithmetic game. initGame resets the score and the typed answer and deals a
 * calculation. Digits are then typed into or deleted from answer, and submitAnswer scores the
 * entry, records the calculation and deals the next one. initGame must run first, because
 * submitAnswer dereferences its values with !!.
 */
package valdavia.game.calcfast.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import valdavia.game.calcfast.gamelogic.Calculation
import valdavia.game.calcfast.gamelogic.Division
import valdavia.game.calcfast.gamelogic.Minus
import valdavia.game.calcfast.gamelogic.Multiplication
import valdavia.game.calcfast.gamelogic.Plus

import java.util.Random

class GameViewModel: ViewModel() {

    val score = MutableLiveData<Int>()
    val currentCalculation = MutableLiveData<Calculation>()
    val answer = MutableLiveData<String>()
    var doneCalculations: List<Calculation> = mutableListOf()
        private set

    fun initGame(){
        score.value = 0
        answer.value = ""
        // A fresh list, so a previous game's calculations no longer block repeats.
        doneCalculations = mutableListOf()

        newCalculation()
    }

    fun enterNumber(number: String){
        answer.value?.let {
            // Input is capped at five characters; extra digits are ignored.
            if (it.length < 5){
                answer.value += number
            }
        }
    }
    fun delNumber(){
        answer.value?.let {
            if (it.isNotEmpty()){
                answer.value = it.removeRange(it.length - 1, it.length)
            }
        }
    }

    fun submitAnswer() : Boolean{
        var gotRight = false

        // An empty answer skips the check and is scored as wrong with SCOREDEC.
        if (answer.value!!.isNotEmpty()){
            if(currentCalculation.value!!.answer(answer.value!!.toInt())) {
                score.value = score.value!! + Calculation.SCOREINC
                gotRight = true
            }
        }

        if (!gotRight){
            score.value = score.value!! + Calculation.SCOREDEC
        }

        answer.value = ""
        (doneCalculations as MutableList).add(currentCalculation.value!!)
        newCalculation()

        return gotRight
    }

    // Picks a random calculation that has not already been given this game
    private fun newCalculation(){
        val random = Random()
        var newCalculation: Calculation

        do {
            newCalculation = when (random.nextInt(4)){
                0 -> Plus()
                1 -> Minus()
                2 -> Multiplication()
                else -> Division()
            }
        }while (doneCalculations.any { it.compare(newCalculation) })

        currentCalculation.value = newCalculation
    }
}
