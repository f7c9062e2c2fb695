/*
 * Shows a centred popup that lists a finished game's calculations, one coloured line each. The
 * constructor reads the user's saved multiplication and division signs once. showPopup then
 * inflates the layout and fills its result list through addCalculations, which builds each line's
 * text with getCalculationText. The popup closes when its exit button is pressed.
 */
package valdavia.game.calcfast

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import valdavia.game.calcfast.gamelogic.Calculation
import valdavia.game.calcfast.storedata.SettingsSaver

class ResultPopup(private val activity: MainActivity, private val calculations: List<Calculation>) {

    private val multiplicationSign: String
    private val divisionSign: String

    init {
        val saver = SettingsSaver(activity)
        // The saved indices must lie within the string-array resources, or construction throws.
        multiplicationSign = activity.resources.getStringArray(R.array.multiplication_signs)[saver.multiplicationSignIndex]
        divisionSign = activity.resources.getStringArray(R.array.division_signs)[saver.divisionSignIndex]
    }

    fun showPopup() {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.game_result, null)
        addCalculations(popupView)

        val popupWindow = PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        popupWindow.isTouchable = true
        // Being focusable lets the popup take input ahead of the activity beneath it.
        popupWindow.isFocusable = true
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)

        val buttonExitPopup = popupView.findViewById<View>(R.id.exitPopup)
        buttonExitPopup.setOnClickListener {
            popupWindow.dismiss()
        }
    }

    /**
     * Unanswered entries keep the default text colour and get no prefix. Other entries are green
     * with the checkmark string when answer(...) returns true for the stored answer, and red with
     * the del string otherwise.
     */
    private fun addCalculations(popupView: View) {
        val layout = popupView.findViewById<LinearLayout>(R.id.resultList)
        for (calculation in calculations) {
            val view = TextView(activity)

            val text: String
            // Special answer value: shown without a mark and without a result
            if (calculation.answer == Calculation.NOT_ANSWERED) {
                text = getCalculationText(calculation)
            } else if (calculation.answer(calculation.answer)) {
                view.setTextColor(ContextCompat.getColor(activity, R.color.green))
                text = "${activity.resources.getString(R.string.checkmark)} ${getCalculationText(calculation)}"
            } else {
                view.setTextColor(ContextCompat.getColor(activity, R.color.red))
                text = "${activity.resources.getString(R.string.del)} ${getCalculationText(calculation)}"
            }

            // API 23 added the one-argument overload, while older versions need the context-taking
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                view.setTextAppearance(R.style.ResultLinesFont)
            else
                view.setTextAppearance(activity, R.style.ResultLinesFont)

            view.text = text

            layout.addView(view)
        }
    }

    /**
     * Substitutes the signs, then appends " =" and the stored answer when there is one. For
     * example, "8[D]2" answered 4 with sign "÷" gives "8÷2 = 4", and the same entry unanswered
     * gives "8÷2 =".
     */
    private fun getCalculationText(calculation: Calculation) : String{
        val calculationText = CommonStaticMethods.getCalculationCorrectSign(calculation.calculation, multiplicationSign, divisionSign)
        return if (calculation.answer == Calculation.NOT_ANSWERED) {
            "$calculationText ="
        } else {
            "$calculationText = ${calculation.answer}"
        }
    }
}
