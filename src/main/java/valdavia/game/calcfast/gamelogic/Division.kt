/*
 * Division question whose quotient is always whole: the text shows one*two divided by two, and the
 * expected answer is one.
 */
package valdavia.game.calcfast.gamelogic

import java.util.Random

class Division : Calculation() {
    override val calculation: String
        get() = (one*two).toString() + " [D] " + two.toString()

    init {
        val rand = Random()
        one = rand.nextInt(11)
        two = rand.nextInt(10)+1 //avoid two is 0, devide with 0 is not allowed
    }

    override fun answer(answer: Int): Boolean {
        this.answer = answer
        // Since two is at least 1, this holds exactly when answer equals one; e.g. one 4 and two 3
        // show "12 [D] 3" and expect 4.
        return answer*two == one * two
    }

    override fun compare(other: Calculation): Boolean{
        return other is Division && super.compare(other)
    }
}
