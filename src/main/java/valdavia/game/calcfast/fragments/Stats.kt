/*
 * Shows the player's saved results: overall percent correct, accuracy per operation sorted best
 * first, average score and the most failed calculations. The counters come from StatsSaver and are
 * drawn in onStart once per created view. The failed calculations come from a FailViewModel
 * LiveData observed from onActivityCreated, and the list is redrawn whenever it changes. The
 * multiplication and division symbols chosen in settings are read in setSigns and used in both the
 * operation labels and the fail list. A confirmation dialog can wipe the counters and the stored
 * fails, and it resets the views to their no-data text.
 */
package valdavia.game.calcfast.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import valdavia.game.calcfast.CommonStaticMethods
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.storedata.SettingsSaver
import valdavia.game.calcfast.storedata.StatsSaver
import valdavia.game.calcfast.viewmodel.FailViewModel
import java.math.RoundingMode
import java.text.DecimalFormat

class Stats : Fragment(), View.OnClickListener {

    /**
     * Set when a new view is inflated and cleared after drawing. The draw methods append to the
     * layout's label text and add child views, so running them on every onStart would duplicate
     * the output.
     */
    private var drawStatsNeeded: Boolean = false
    private var viewModel: FailViewModel? = null
    private var statsSaver: StatsSaver? = null
    private var activity: MainActivity? = null
    private var multiplicationSign : String? = null
    private var divisionSign : String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is MainActivity) {
            activity = context
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_stats, container, false)
        view.findViewById<View>(R.id.clearStats).setOnClickListener(this)
        view.findViewById<View>(R.id.statsBack).setOnClickListener(this)
        drawStatsNeeded = true

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(FailViewModel::class.java)
        // The fragment is the lifecycle owner for this observer, and each new array replaces the
        // whole most-failed list.
        viewModel!!.getFails(activity!!.failRepository).observe(this, Observer<Array<String>?> { updateMostFailed(it) })
    }

    override fun onStart() {
        super.onStart()

        if(activity == null) {
            activity = getActivity() as MainActivity
        }
        // Signs are reread on every start before drawing, because the operation labels and the
        // fail list embed them.
        setSigns()
        statsSaver = StatsSaver(activity!!)
        if(drawStatsNeeded){
            showCorrect()
            showCorrectCalculation()
            showAverageScore()
            drawStatsNeeded = false
        }
    }

    /**
     * A null array is ignored and leaves the list as it is. An empty array shows a single
     * not-enough-data line; otherwise each entry fills one of three prepared TextViews, with its
     * operators rewritten to the chosen signs. The !! on the signs relies on setSigns having run
     * in onStart before a value is delivered.
     */
    private fun updateMostFailed(topFails: Array<String>?){
        if(topFails == null) {
            return
        }
        val mostFailedList = view?.findViewById<LinearLayout>(R.id.mostFailed)

        mostFailedList?.removeAllViews()
        val topFailViews = arrayOfNulls<TextView>(3)
        for(i in topFailViews.indices){
            topFailViews[i] = TextView(getActivity())
            CommonStaticMethods.setFont(topFailViews[i]!!, R.style.HighscoreFont, activity)
        }

        if(topFails.isEmpty()){
            topFailViews[0]?.setText(R.string.not_enough_data)
            mostFailedList?.addView(topFailViews[0])
        } else {
            var count = 0
            for (fail in topFails) {
                topFailViews[count]?.text = CommonStaticMethods.getCalculationCorrectSign(fail,
                        multiplicationSign!!, divisionSign!!)
                mostFailedList?.addView(topFailViews[count])
                count++
            }
        }

    }

    private fun showAverageScore(){
        val averageScore = statsSaver!!.getAverageScore()
        val averageScoreTextView = view?.findViewById<TextView>(R.id.averageScore)
        // -1 from StatsSaver is treated as no data, and the result is appended to the label text
        // that the layout supplies.
        averageScoreTextView?.text = if(averageScore == -1){
            averageScoreTextView?.text.toString() + " " + getString(R.string.not_enough_data)
        }else{
            averageScoreTextView?.text.toString() + " " + averageScore
        }
    }

    private fun showCorrectCalculation(){
        val statsBox = view?.findViewById<LinearLayout>(R.id.mathOperationPercent)

        val correctMultiplication = statsSaver!!.getCorrectMultiplication()
        val totalMultiplication = statsSaver!!.getTotalAnsweresMultiplication()
        val correctDivision = statsSaver!!.getCorrectDivision()
        val totalDivision = statsSaver!!.getTotalAnsweresDivision()
        val correctPlus = statsSaver!!.getCorrectPlus()
        val totalPlus = statsSaver!!.getTotalAnsweresPlus()
        val correctMinus = statsSaver!!.getCorrectMinus()
        val totalMinus = statsSaver!!.getTotalAnsweresMinus()

        // Each pair holds a label with its sign and the share answered correctly as a fraction; 3
        // correct of 4 multiplications gives 0.75, shown as 75%.
        val percents = arrayListOf<Pair<String, Double>>()

        // An operation is left out when either counter is the -1 no-data value or its total is 0,
        // which also keeps the division from producing NaN or infinity.
        if(correctMultiplication != -1 && totalMultiplication != -1 && totalMultiplication != 0){
            percents.add(Pair("$multiplicationSign " + getString(R.string.multiplication), correctMultiplication.toDouble() / totalMultiplication.toDouble()))
        }
        if(correctDivision != -1 && totalDivision != -1 && totalDivision != 0){
            percents.add(Pair("$divisionSign " + getString(R.string.division), correctDivision.toDouble() / totalDivision.toDouble()))
        }
        if(correctPlus != -1 && totalPlus != -1 && totalPlus != 0){
            percents.add(Pair("+ " + getString(R.string.plus), correctPlus.toDouble() / totalPlus.toDouble()))
        }
        if(correctMinus != -1 && totalMinus != -1 && totalMinus != 0){
            percents.add(Pair("- " + getString(R.string.minus), correctMinus.toDouble() / totalMinus.toDouble()))
        }
        if(percents.size > 1){
            percents.sortByDescending {it.second}
        }

        // Views are appended to the box, so this must not run twice on the same view;
        // drawStatsNeeded guards that.
        for(percent in percents){
            val tv = TextView(activity)
            CommonStaticMethods.setFont(tv, R.style.HighscoreFont, activity)
            tv.text = percent.first + ": " + getPercent(percent.second)
            statsBox?.addView(tv)
        }
    }

    private fun showCorrect(){
        val correct = statsSaver!!.getCorrect()
        val total = statsSaver!!.getTotalAnsweres()
        val correctAllTextView = view?.findViewById<TextView>(R.id.correctAll)
        // Same rule as for each operation: -1 in either counter, or a zero total, counts as no
        // data.
        correctAllTextView?.text = if(correct == -1 || total == -1 || total == 0){
            correctAllTextView?.text.toString() + " " + getString(R.string.not_enough_data)
        } else {
            correctAllTextView?.text.toString() + " " + getPercent(correct.toDouble() / total.toDouble())
        }
    }

    /**
     * The pattern keeps at most one decimal and drops a trailing zero, and HALF_UP turns 2/3
     * (66.666...) into 66.7% and 0.5 into 50%. The decimal separator follows the default locale.
     */
    private fun getPercent(decimal: Double): String{
        val df = DecimalFormat("#.#")
        df.roundingMode = RoundingMode.HALF_UP
        return df.format(decimal*100) + "%"
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.statsBack -> activity!!.back()
            R.id.clearStats -> clearStatsClicked()
        }
    }

    private fun clearStatsClicked(){
        // Both buttons share this listener, but only the positive one clears anything; the dialog
        // dismisses itself either way.
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    statsSaver!!.clearData()
                    // Counters and stored fails are cleared together so that every section matches
                    // the reset views.
                    activity!!.failRepository.deleteFails()
                    clearViews()
                }
            }
        }
        AlertDialog.Builder(activity)
                .setMessage(getString(R.string.are_you_sure_stats))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .show()
    }

    /**
     * Labels are rebuilt from their string resources instead of appended to, because the current
     * text already holds the old values; the fail list is reset here directly to its
     * not-enough-data line.
     */
    private fun clearViews(){
        view?.findViewById<TextView>(R.id.correctAll)?.text = getString(R.string.correct_percent) + " " + getString(R.string.not_enough_data)
        view?.findViewById<LinearLayout>(R.id.mathOperationPercent)?.removeAllViews()
        view?.findViewById<TextView>(R.id.averageScore)?.text = getString(R.string.average_score) + " " + getString(R.string.not_enough_data)
        val mostFailedLayout = view?.findViewById<LinearLayout>(R.id.mostFailed)
        mostFailedLayout?.removeAllViews()

        val failViewNotPlayedYet = TextView(activity)
        CommonStaticMethods.setFont(failViewNotPlayedYet, R.style.HighscoreFont, activity)
        failViewNotPlayedYet.setText(R.string.not_enough_data)
        mostFailedLayout?.addView(failViewNotPlayedYet)
    }

    private fun setSigns(){
        val settingsSaver = SettingsSaver(activity!!)
        // The stored indices select entries from the same arrays the Settings pickers show, so an
        // index saved there maps to the same symbol here.
        multiplicationSign = resources.getStringArray(R.array.multiplication_signs)[settingsSaver.multiplicationSignIndex]
        divisionSign = resources.getStringArray(R.array.division_signs)[settingsSaver.divisionSignIndex]
    }
}
