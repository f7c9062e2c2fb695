/*
 * Base for one two-operand arithmetic question: subclasses pick the operands, build the question
 * text and check a submitted answer, which is stored in answer (NOT_ANSWERED until then).
 */
package valdavia.game.calcfast.gamelogic

import java.util.Random

abstract class Calculation {
    var one: Int = 0
    var two: Int = 0
    var answer = NOT_ANSWERED

    constructor()

    /**
     * Draws both operands independently from 0 to limit-1; limit must be positive or nextInt
     * throws.
     */
    constructor(limit: Int) : this() {
        val rand = Random()
        one = rand.nextInt(limit)
        two = rand.nextInt(limit)
    }

    abstract fun answer(answer: Int): Boolean
    abstract val calculation: String

    open fun compare(other: Calculation): Boolean{
        return one == other.one && two == other.two
    }

    companion object {
        const val NOT_ANSWERED = -900001 //simple way to see if the calulation was answered
        const val SCOREINC = 50
        const val SCOREDEC = -15
    }
}
