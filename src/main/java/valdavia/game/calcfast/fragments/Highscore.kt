/*
 * Shows a five-place high-score table kept by HighscoreSaver and, when opened through newInstance
 * with a score, adds that score to the table and lets the player type a name for its row.
 * onCreateView wires the buttons and marks the view as needing a fill. onStart then creates the
 * saver, draws the table and, only once per arguments bundle, runs madeHighscore. madeHighscore
 * shifts lower entries down, saves, redraws and adds a name field, a score label and an OK button
 * to the reached row. OK stores the typed name, saves again and removes those added views.
 */
package valdavia.game.calcfast.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import valdavia.game.calcfast.CommonStaticMethods
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.ResultPopup
import valdavia.game.calcfast.storedata.HighscoreSaver

class Highscore : Fragment(), View.OnClickListener {

    /**
     * Set by every onCreateView and cleared by the next onStart, so a new view is filled once and
     * not on each restart of the same view.
     */
    private var drawScoresNeeded = false
    private var highscoreSaver: HighscoreSaver? = null
    /**
     * The value -1 means no score was passed, which hides the score label and the run-details
     * button.
     */
    private var newScore = -1
    /**
     * Holds the host only when it is a MainActivity; onStart falls back to casting getActivity().
     */
    private var activity: MainActivity? = null
    private var myEditText: EditText? = null
    private var myTextView: TextView? = null
    private var myButton: Button? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is MainActivity){
            activity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_highscore, container, false)
        rootView.findViewById<View>(R.id.clear).setOnClickListener(this)
        rootView.findViewById<View>(R.id.runDetails).setOnClickListener(this)
        rootView.findViewById<View>(R.id.back).setOnClickListener(this)
        drawScoresNeeded = true
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments != null) {
            newScore = arguments!!.getInt("newScore", -1)
        }
    }

    override fun onStart() {
        super.onStart()
        if(activity == null){
            activity = getActivity() as MainActivity
        }
        // A new saver is built on each start, so the table is read from storage as it stands at
        // this start.
        highscoreSaver = HighscoreSaver(activity!!)
        if(drawScoresNeeded) {
            drawScores()
            if (newScore != -1) {
                view?.findViewById<TextView>(R.id.newScore)?.text = resources.getString(R.string.your_score, newScore)
                // The arguments outlive a recreated view or fragment, so the score goes in once.
                if(!arguments!!.getBoolean("scoreSaved")) madeHighscore()
                arguments!!.putBoolean("scoreSaved", true)
            } else {
                view?.findViewById<View>(R.id.newScore)?.visibility = View.INVISIBLE
                view?.findViewById<View>(R.id.newScore)?.isClickable = false
                view?.findViewById<View>(R.id.runDetails)?.visibility = View.INVISIBLE
                view?.findViewById<View>(R.id.runDetails)?.isClickable = false
            }
            drawScoresNeeded = false
        }
    }

    fun drawScores(){
        // Five entries are read by index, so both arrays need at least five items; a row whose
        // score is 0 or less shows only its number, e.g. scores[2] = 0 gives "3. ".
        val scores = highscoreSaver!!.highscore
        val names = highscoreSaver!!.highscoreNames
        view?.findViewById<TextView>(R.id.firstPlace)?.text = "1. " + (if (scores[0] > 0) names[0] + ": " + scores[0] else "")
        view?.findViewById<TextView>(R.id.secondPlace)?.text = "2. "+ (if (scores[1] > 0) names[1] + ": " + scores[1] else "")
        view?.findViewById<TextView>(R.id.thirdPlace)?.text = "3. "+ (if (scores[2] > 0) names[2] + ": " + scores[2] else "")
        view?.findViewById<TextView>(R.id.fourthPlace)?.text = "4. " + (if (scores[3] > 0) names[3] + ": " + scores[3] else "")
        view?.findViewById<TextView>(R.id.fifthPlace)?.text = "5. " + (if (scores[4] > 0) names[4] + ": " + scores[4] else "")
    }

    fun madeHighscore(){
        // Only a positive score can enter, and it takes the first place it strictly beats, so a
        // tie ranks below the stored entry: with 50, 40, 30, 0, 0 and a new 40 the loop stops at
        // index 2, which is place 3.
        if(newScore > 0){
            val highscore = highscoreSaver!!.highscore
            for(i in 0 until highscore.size){
                if(newScore > highscore[i]){
                    updateScores(i, highscore, highscoreSaver!!.highscoreNames)
                    drawScores()
                    // visibleUserInput works with 1-based places, hence i + 1.
                    visibleUserInput(i+1)
                    break
                }
            }
        }
    }

    /**
     * Copies from the bottom up so each entry is moved before it is overwritten, and the last
     * entry drops out: inserting 45 at place 1 into 50, 40, 30, 20, 10 gives 50, 45, 40, 30, 20.
     * The row gets the preferred name and is saved at once, so the score stays stored even if OK
     * is never pressed.
     */
    private fun updateScores(place: Int, highscores: IntArray, highscoreNames: Array<String>){
        var i = highscores.size - 1
        while (i >= place + 1){
            highscores[i] = highscores[i - 1]
            highscoreNames[i] = highscoreNames[i - 1]
            i--
        }
        highscores[place] = newScore
        highscoreNames[place] = highscoreSaver!!.prefName
        highscoreSaver?.setHighscore(highscores, highscoreNames)
    }

    /**
     * Places 1 to 4 pick their row, and the else branch covers place 5 and any other value.
     */
    private fun visibleUserInput(place: Int){
        val myLinearLayout: LinearLayout?
        when (place) {
            1 -> {
                // The row's text is cut back to its number so the added field and label follow it.
                view?.findViewById<TextView>(R.id.firstPlace)?.text = "1. "
                myLinearLayout = view?.findViewById<LinearLayout>(R.id.linearLayoutFirstPlace)
            }
            2 -> {
                view?.findViewById<TextView>(R.id.secondPlace)?.text = "2. "
                myLinearLayout = view?.findViewById<LinearLayout>(R.id.linearLayoutSecondPlace)
            }
            3 -> {
                view?.findViewById<TextView>(R.id.thirdPlace)?.text = "3. "
                myLinearLayout = view?.findViewById<LinearLayout>(R.id.linearLayoutThirdPlace)
            }
            4 -> {
                view?.findViewById<TextView>(R.id.fourthPlace)?.text = "4. "
                myLinearLayout = view?.findViewById<LinearLayout>(R.id.linearLayoutFourthPlace)
            }
            else -> {
                view?.findViewById<TextView>(R.id.fifthPlace)?.text = "5. "
                myLinearLayout = view?.findViewById<LinearLayout>(R.id.linearLayoutFifthPlace)
            }
        }
        myEditText = EditText(activity!!)
        // A weight of 1 lets the name field take the free width of the row.
        myEditText!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        val fArray = arrayOfNulls<InputFilter>(1)
        // Limits a typed name to 10 characters.
        fArray[0] = InputFilter.LengthFilter(10)
        myEditText!!.filters = fArray
        myEditText!!.setText(highscoreSaver?.prefName)
        CommonStaticMethods.setFont(myEditText!!,R.style.HighscoreFont, activity!!)
        myEditText!!.requestFocus()
        myEditText!!.setSingleLine()
        myLinearLayout!!.addView(myEditText)

        myTextView = TextView(activity!!)
        myTextView!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        myTextView!!.text = ": $newScore"
        CommonStaticMethods.setFont(myTextView!!,R.style.HighscoreFont, activity!!)
        myLinearLayout.addView(myTextView)

        myButton = Button(activity!!)
        myButton!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        myButton!!.setText(R.string.ok)
        // The tag carries the row's place to the click handler.
        myButton!!.tag = place
        myButton!!.setOnClickListener { v -> saveName(v.tag as Int) }
        CommonStaticMethods.setFont(myButton!!,R.style.DefaultFont, activity!!)
        myLinearLayout.addView(myButton)
    }

    private fun saveName(place: Int){
        // The names are reloaded from the saver, so only the index place - 1 is changed and the
        // rest stay as stored.
        val names = highscoreSaver!!.highscoreNames
        names[place - 1] = myEditText!!.text.toString()
        highscoreSaver!!.prefName = myEditText!!.text.toString()
        highscoreSaver!!.setHighscore(highscoreSaver!!.highscore, names)
        drawScores()
        removeViews()
    }

    /**
     * The null check makes a repeated call do nothing. All three views are removed from the
     * button's parent, which is the row they were added to.
     */
    private fun removeViews(){
        if(myButton != null){
            val parent = myButton!!.parent as ViewManager
            parent.removeView(myButton)
            parent.removeView(myEditText)
            parent.removeView(myTextView)
            myButton = null
            myEditText = null
            myTextView = null
        }
    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.clear -> {
                clearHighscore()
            }
            R.id.runDetails -> {
                openRunDetails()
            }
            R.id.back -> {
                activity!!.back()
            }
        }
    }

    /**
     * Shows the activity's last game calculations in a ResultPopup, then reports to the activity
     * that the user opened them.
     */
    private fun openRunDetails(){
        val activity = this.activity!!
        val lastCalculations = activity.lastGameCalculations
        ResultPopup(activity, lastCalculations)
                .showPopup()
        activity.usersShowsRunDetails()
    }

    private fun clearHighscore(){
        // Only the positive button clears; the negative one just closes the dialog. The saver is
        // created here when onStart has not yet built it.
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which){
                DialogInterface.BUTTON_POSITIVE -> {
                    if(highscoreSaver == null)
                        highscoreSaver = HighscoreSaver(activity!!)
                    highscoreSaver!!.clearData()
                    drawScores()
                }
            }
        }
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show()
    }

    companion object {

        /**
         * The score travels in the arguments bundle, which onCreate reads back, and a value of -1
         * there means no new score.
         */
        fun newInstance(newScore: Int): Highscore {
            val fragment = Highscore()
            val bundle = Bundle()
            bundle.putInt("newScore", newScore)
            fragment.arguments = bundle
            return fragment
        }
    }
}
