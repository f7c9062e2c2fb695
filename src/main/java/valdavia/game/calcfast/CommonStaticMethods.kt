/*
 * Stateless helpers: one swaps placeholder tokens in a calculation string for the user's chosen
 * operator signs, the other applies a text style through whichever overload the running API level
 * offers.
 */
package valdavia.game.calcfast

import android.app.Activity
import android.os.Build
import android.widget.TextView

import androidx.annotation.StyleRes

object CommonStaticMethods {

    /**
     * For example, "6[M]2" with sign "×" becomes "6×2".
     */
    fun getCalculationCorrectSign(calculation: String, multiplicationSign: String, divisionSign: String) : String {
        return calculation.replace("[M]", multiplicationSign).replace("[D]", divisionSign)
    }

    fun setFont(view: TextView, @StyleRes style: Int, activity: Activity?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.setTextAppearance(style)
        else
            view.setTextAppearance(activity, style)
    }
}
