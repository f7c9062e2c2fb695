/*
 * Runs one timed arithmetic round on screen: a three-second countdown, a 60-second play phase in
 * which a custom number pad builds and submits answers, a one-second "finished" pause, and then a
 * hand-off of the score and calculations to the activity's highscore screen. Three
 * MyCountDownTimer objects chain the phases: the countdown's finish starts the game timer, whose
 * finish starts the finished timer. The GameViewModel holds the score, the current calculation and
 * the typed answer, and its LiveData observers redraw the screen. gameStatus gates all input, and
 * onStop cancels every timer and records per-operation stats.
 */
package valdavia.game.calcfast.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.crashlytics.android.Crashlytics

import valdavia.game.calcfast.CommonStaticMethods
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.MyCountDownTimer
import valdavia.game.calcfast.R
import valdavia.game.calcfast.SoundPlayer
import valdavia.game.calcfast.gamelogic.Calculation
import valdavia.game.calcfast.gamelogic.Division
import valdavia.game.calcfast.gamelogic.Multiplication
import valdavia.game.calcfast.gamelogic.Plus
import valdavia.game.calcfast.storedata.SettingsSaver
import valdavia.game.calcfast.storedata.StatsSaver
import valdavia.game.calcfast.viewmodel.GameViewModel

/**
 * Listens to the clicks of all twelve pad buttons itself, so onClick handles every button.
 */
class GameWindow : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach when the context is a MainActivity, or cast from getActivity() in onStart;
     * onCreateView and setSigns unwrap it with !!.
     */
    private var activity: MainActivity? = null
    private var soundPlayer: SoundPlayer? = null
    private var gameViewModel: GameViewModel? = null
    private var timerView: TextView? = null
    private var counterView: TextView? = null
    private var scoreChangeView: TextView? = null
    private var counterAnimation: Animation? = null
    private var scoreAnimation: Animation? = null
    private var timeString = "Time"
    private var scoreString = "Score"
    private var countDownTimer: MyCountDownTimer? = null
    private var gameTimer: MyCountDownTimer? = null
    private var finishedTimer: MyCountDownTimer? = null
    /**
     * Moves from STATUS_NOT_STARTED to STATUS_PLAYING when the countdown ends, then to
     * STATUS_COMPLETED when time runs out; onClick and recordStats read it.
     */
    private var gameStatus: Int = STATUS_NOT_STARTED
    /**
     * Wall-clock start of the play phase, compared in onClick against GAMELENGTH to reject a
     * submit that arrives after time is up.
     */
    private var startedTimestamp: Long = 0

    //Customization
    private var multiplicationSign: String? = null
    /**
     * Both signs are unwrapped with !! in setCalculationView, so setSigns must have run before a
     * calculation is drawn.
     */
    private var divisionSign: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is MainActivity) {
            this.activity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Relies on onAttach having stored a MainActivity; otherwise activity is still null here.
        val settingsSaver = SettingsSaver(activity!!)

        val view = inflater.inflate(R.layout.fragment_game_window, container, false)

        // The flip runs before the listeners are attached and changes button tags, which onClick
        // passes on as the entered digit.
        if(settingsSaver.flippedNumPad){
            flipKeyboard(view)
        }

        view.findViewById<View>(R.id.number0).setOnClickListener(this)
        view.findViewById<View>(R.id.number1).setOnClickListener(this)
        view.findViewById<View>(R.id.number2).setOnClickListener(this)
        view.findViewById<View>(R.id.number3).setOnClickListener(this)
        view.findViewById<View>(R.id.number4).setOnClickListener(this)
        view.findViewById<View>(R.id.number5).setOnClickListener(this)
        view.findViewById<View>(R.id.number6).setOnClickListener(this)
        view.findViewById<View>(R.id.number7).setOnClickListener(this)
        view.findViewById<View>(R.id.number8).setOnClickListener(this)
        view.findViewById<View>(R.id.number9).setOnClickListener(this)
        view.findViewById<View>(R.id.delbutton).setOnClickListener(this)
        view.findViewById<View>(R.id.submitbutton).setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the model and its LiveData are shared by the observers below
        // and the game methods.
        gameViewModel = ViewModelProviders.of(this).get(GameViewModel::class.java)

        // Observers use the fragment as lifecycle owner, so they deliver only while it is started
        // and are removed on destroy.
        gameViewModel?.score?.observe(this, Observer {
            it?.let {
                view!!.findViewById<TextView>(R.id.score).text = "$scoreString: $it"
            }
        })
        // This observer and the next both draw the same line and each waits until the other value
        // is set, so nothing shows until both a calculation and an answer exist; after that, a
        // change to either redraws it.
        gameViewModel?.currentCalculation?.observe(this, Observer {
            it?.let {
                if(gameViewModel!!.answer.value != null) {
                    setCalculationView(it.calculation, gameViewModel?.answer?.value)
                }
            }
        })
        gameViewModel?.answer?.observe(this, Observer {
            it?.let {
                if(gameViewModel!!.currentCalculation.value != null) {
                    setCalculationView(gameViewModel?.currentCalculation?.value!!.calculation, it)
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        if(activity == null) {
            this.activity = getActivity() as MainActivity
        }
        soundPlayer = activity?.retrieveSoundPlayer()
        // Kept hidden during the countdown; the countdown's onFinish makes it visible again.
        view?.findViewById<TextView>(R.id.calculation)?.visibility = View.INVISIBLE
        gameStatus = STATUS_NOT_STARTED
        // Every start resets the game and runs the countdown again. The timers cancelled in
        // onStop are never resumed.
        gameViewModel?.initGame()

        initStrings()
        initViews()
        initAnimations()
        initCounters()
        setSigns()

        startCountDown()
    }

    override fun onStop() {
        super.onStop()
        countDownTimer?.cancel()
        gameTimer?.cancel()
        finishedTimer?.cancel()
        // Sound calls use ?., so callbacks that arrive after a stop stay silent until onStart
        // fetches the player again.
        soundPlayer = null
        recordStats()
    }

    private fun initViews(){
        timerView = view!!.findViewById(R.id.timer)
        // The 60 shown here matches GAMELENGTH of 60000 ms before the first tick replaces it.
        timerView?.text = "$timeString: 60"

        counterView = view?.findViewById(R.id.counttext)

        scoreChangeView = view?.findViewById(R.id.scoreChange)

        view!!.findViewById<TextView>(R.id.score).text = "$scoreString: 0"
    }

    /**
     * Swaps the top and bottom rows of the pad in both label and tag, e.g. the number1 button then
     * shows and enters "7"; number0 and number4 to number6 are left alone.
     */
    private fun flipKeyboard(v: View){
        val num1 = v.findViewById<TextView>(R.id.number1)
        num1.text = "7"
        num1.tag = "7"
        val num2 = v.findViewById<TextView>(R.id.number2)
        num2.text = "8"
        num2.tag = "8"
        val num3 = v.findViewById<TextView>(R.id.number3)
        num3.text = "9"
        num3.tag = "9"
        val num7 = v.findViewById<TextView>(R.id.number7)
        num7.text = "1"
        num7.tag = "1"
        val num8 = v.findViewById<TextView>(R.id.number8)
        num8.text = "2"
        num8.tag = "2"
        val num9 = v.findViewById<TextView>(R.id.number9)
        num9.text = "3"
        num9.tag = "3"
    }

    private fun initAnimations() {
        // Each animation clears its text when it ends, so the countdown digit and the score change
        // are visible only while animating.
        counterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_grow)
        counterAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                counterView?.text = ""
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        scoreAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade)
        scoreAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                scoreChangeView?.text = ""
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    private fun initStrings(){
        timeString = getString(R.string.time)
        scoreString = getString(R.string.score)
    }

    private fun initCounters(){
        // Each tick rounds the remaining time to whole seconds, e.g. 2990 ms gives 0.001 × 2990 =
        // 2.99, which rounds to 3.
        countDownTimer = object : MyCountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                counterView?.text = (Math.round(0.001f * millisUntilFinished)).toString()
                counterView?.startAnimation(counterAnimation)
                soundPlayer?.playBeep()
            }
            override fun onFinish() {
                // The status changes before the timer starts, so pad input is accepted from this
                // moment on.
                gameStatus = STATUS_PLAYING
                startedTimestamp = System.currentTimeMillis()
                view?.findViewById<TextView>(R.id.calculation)?.visibility = View.VISIBLE
                startTimer()
                soundPlayer?.playBeepEnd()
            }
        }

        gameTimer = object : MyCountDownTimer(GAMELENGTH.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val remaining = Math.round(0.001f * millisUntilFinished)
                // Plays whenever a tick rounds to 5 seconds, e.g. 5200 ms or 4800 ms remaining.
                if(remaining == 5) soundPlayer?.playTickingEnd()
                timerView?.text = "$timeString: $remaining"
            }

            override fun onFinish() {
                gameTimeOver()
            }
        }

        finishedTimer = object : MyCountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                finished()
            }
        }
    }

    fun startCountDown(){
        countDownTimer?.start()
    }

    fun startTimer(){
        gameTimer?.start()
    }

    /**
     * Reached from the game timer's finish or from a late submit; the COMPLETED status blocks
     * further input, and the finished timer waits one second before leaving the screen.
     */
    private fun gameTimeOver(){
        timerView?.text= "$timeString: 0"
        gameStatus = STATUS_COMPLETED
        view?.findViewById<TextView>(R.id.calculation)?.text = getString(R.string.finnished)
        finishedTimer?.start()
    }

    private fun finished(){
        // Copies the answered calculations and adds the current, unsubmitted one;
        // currentCalculation and score must both be non-null here.
        val doneCalculations = gameViewModel!!.doneCalculations.toMutableList()
        doneCalculations.add(gameViewModel!!.currentCalculation.value!!)
        activity?.toHighscore(gameViewModel!!.score.value!!.toInt(), doneCalculations)
    }

    private fun setCalculationView(gameCalculation: String, tempanswer: String?) {
        val calculationView = view?.findViewById<TextView>(R.id.calculation)
        // Appends the typed answer after " = ", so typing 1 then 2 shows the calculation followed
        // by "= 12".
        calculationView?.text = "${CommonStaticMethods.getCalculationCorrectSign(gameCalculation, multiplicationSign!!, divisionSign!!)} = $tempanswer"
    }

    /**
     * Colours the change green for a correct answer and red otherwise, and shows the model's score
     * increment or decrement constant.
     */
    private fun showScoreChange(rightAnswer: Boolean){
        if(rightAnswer){
            soundPlayer?.playCorrect()
            scoreChangeView?.setTextColor(Color.parseColor("#52f758"))
            scoreChangeView?.text = "+${Calculation.SCOREINC}"
        }else{
            soundPlayer?.playError()
            scoreChangeView?.setTextColor(Color.parseColor("#FF0000"))
            scoreChangeView?.text = "${Calculation.SCOREDEC}"
        }
        scoreChangeView?.startAnimation(scoreAnimation)
    }

    private fun setSigns(){
        val settingsSaver = SettingsSaver(activity!!)
        // The saved indices pick one entry from each resource array; an index beyond the array
        // length throws here.
        multiplicationSign = resources.getStringArray(R.array.multiplication_signs)[settingsSaver.multiplicationSignIndex]
        divisionSign =  resources.getStringArray(R.array.division_signs)[settingsSaver.divisionSignIndex]
    }

    override fun onClick(v: View) {
        // Taps during the countdown or after time is up are ignored.
        if(gameStatus!= STATUS_PLAYING) return
        when (v.id) {
            // Enters the digit from the button tag rather than its id, so a flipped pad enters the
            // flipped digit.
            R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9 -> gameViewModel?.enterNumber(v.tag as String)

            R.id.delbutton -> gameViewModel?.delNumber()
            R.id.submitbutton ->
                if(System.currentTimeMillis() - startedTimestamp > GAMELENGTH){
                    gameTimeOver()
                }else {
                    // submitAnswer returns whether the answer was right, which picks the sound,
                    // colour and text shown.
                    showScoreChange(gameViewModel!!.submitAnswer())
                }
        }
    }

    private fun recordStats() {
        // This runs on every stop, including mid-game. Any exception, such as a null activity or
        // score, is logged to Crashlytics instead of crashing the stop.
        try {
            // Only submitted calculations are counted; the one on screen when the game stops is
            // not.
            val calculations = gameViewModel!!.doneCalculations

            var correct = 0

            var multiplicationTotal = 0
            var divisionTotal = 0
            var plusTotal = 0
            var minusTotal = 0

            var multiplicationCorrect = 0
            var divisionCorrect = 0
            var plusCorrect = 0
            var minusCorrect = 0

            for (cal in calculations) {
                var rightAnswer = false
                // Each calculation checks its own stored answer; a wrong one is also passed to the
                // activity's fail repository.
                if (cal.answer(cal.answer)) {
                    correct++
                    rightAnswer = true
                } else {
                    activity?.failRepository?.incrementFail(cal)
                }

                // Any calculation that is not a Multiplication, Division or Plus is counted as
                // minus.
                when (cal) {
                    is Multiplication -> {
                        multiplicationTotal++
                        if (rightAnswer) {
                            multiplicationCorrect++
                        }
                    }

                    is Division -> {
                        divisionTotal++
                        if (rightAnswer) {
                            divisionCorrect++
                        }
                    }
                    is Plus -> {
                        plusTotal++
                        if (rightAnswer) {
                            plusCorrect++
                        }
                    }
                    else -> {
                        minusTotal++
                        if (rightAnswer) {
                            minusCorrect++
                        }
                    }
                }
            }

            // Each total and correct count is passed to the saver per operation, even when it is
            // zero.
            val statsSaver = StatsSaver(activity!!)
            statsSaver.saveCorrect(correct)
            statsSaver.saveTotalAnsweres(calculations.size)
            statsSaver.saveCorrectMultiplication(multiplicationCorrect)
            statsSaver.saveTotalAnsweresMultiplication(multiplicationTotal)
            statsSaver.saveCorrectDivision(divisionCorrect)
            statsSaver.saveTotalAnsweresDivision(divisionTotal)
            statsSaver.saveCorrectPlus(plusCorrect)
            statsSaver.saveTotalAnsweresPlus(plusTotal)
            statsSaver.saveCorrectMinus(minusCorrect)
            statsSaver.saveTotalAnsweresMinus(minusTotal)

            // Only a completed game's score goes into the average, so a game stopped mid-round
            // adds answer counts but no score.
            if(gameStatus == STATUS_COMPLETED) statsSaver.saveAverageScore(gameViewModel!!.score.value!!)
        }catch (e: Exception){
            Crashlytics.logException(e)
        }
    }

    companion object {
        /**
         * In milliseconds; used both as the game timer's length and as the late-submit limit in
         * onClick. The status values are only compared with each other.
         */
        private const val GAMELENGTH = 60000
        private const val STATUS_NOT_STARTED = 501
        private const val STATUS_PLAYING = 502
        private const val STATUS_COMPLETED = 503
    }

}
