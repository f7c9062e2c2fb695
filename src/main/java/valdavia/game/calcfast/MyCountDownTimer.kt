package valdavia.game.calcfast

import android.os.CountDownTimer

/**
 * A countdown that calls onTick every countDownInterval ms and onFinish when millisInFuture has
 * passed; cancel() stops it.
 */
abstract class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval)
