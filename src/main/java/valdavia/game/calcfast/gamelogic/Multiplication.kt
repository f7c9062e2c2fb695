/*
 * Multiplication question with both factors drawn from 0 to 10; the text uses [M] as the operator
 * marker.
 */
package valdavia.game.calcfast.gamelogic

class Multiplication : Calculation(11) {
    override fun compare(other: Calculation): Boolean{
        return other is Multiplication && super.compare(other)
    }

    override val calculation: String
        get() = one.toString() + " [M] " + two.toString()


    /**
     * Correct answers lie in 0 to 100, since both factors are 0 to 10.
     */
    override fun answer(answer: Int): Boolean {
        this.answer = answer

        return one * two == answer
    }

}
