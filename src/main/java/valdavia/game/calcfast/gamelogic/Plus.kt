/*
 * Addition question with operands from 0 to 30, so correct answers range from 0 to 60.
 */
package valdavia.game.calcfast.gamelogic

class Plus : Calculation(31) {

    override fun answer(answer: Int): Boolean {
        this.answer = answer

        return one + two == answer
    }

    override fun compare(other: Calculation): Boolean{
        return other is Plus && super.compare(other)
    }

    override val calculation: String
        get() = one.toString() + " + " + two.toString()
}
