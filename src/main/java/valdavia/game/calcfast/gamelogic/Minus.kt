/*
 * Subtraction question with operands from 0 to 30; the larger is put first after drawing.
 */
package valdavia.game.calcfast.gamelogic

class Minus : Calculation(31) {
    override val calculation: String
        get() = one.toString() + " - " + two.toString()

    /**
     * Runs after the Calculation(31) constructor has drawn both operands; e.g. 7 and 19 become "19
     * - 7" with answer 12.
     */
    init {
        if (two > one) { //avoid negative results
            val hold = two
            two = one
            one = hold
        }
    }

    override fun answer(answer: Int): Boolean {
        this.answer = answer

        return one - two == answer
    }

    override fun compare(other: Calculation): Boolean{
        return other is Minus && super.compare(other)
    }
}
