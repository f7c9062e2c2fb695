/*
 * Lets the player change number pad flipping, sound, and which symbols show multiplication and
 * division. Each control writes to a SettingsSaver as soon as it changes, so there is no separate
 * save step. onCreateView inflates the layout and wires the click listener, and onStart then
 * builds the saver and fills the pickers and switches from it.
 */
package valdavia.game.calcfast.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.Switch
import androidx.fragment.app.Fragment
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R
import valdavia.game.calcfast.storedata.SettingsSaver

class Settings : Fragment(), View.OnClickListener {

    private var settingsSaver: SettingsSaver? = null
    /**
     * Set in onAttach when the host is a MainActivity; onStart falls back to getActivity() if it
     * is still null.
     */
    private var activity: MainActivity? = null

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
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        view.findViewById<View>(R.id.settingsBack).setOnClickListener(this)
        view.findViewById<View>(R.id.numberFlipSwitch).setOnClickListener(this)
        view.findViewById<View>(R.id.soundSwitch).setOnClickListener(this)
        return view
    }

    override fun onStart() {
        super.onStart()
        if(activity == null) {
            activity = getActivity() as MainActivity
        }
        // A new saver is built on every start and the controls are refilled from it;
        // initSignPickers and the switch lines below depend on it being non-null.
        settingsSaver = SettingsSaver(activity!!)
        initSignPickers()
        view?.findViewById<Switch>(R.id.numberFlipSwitch)?.isChecked = settingsSaver!!.flippedNumPad
        view?.findViewById<Switch>(R.id.soundSwitch)?.isChecked = settingsSaver!!.sound
    }

    private fun initSignPickers(){
        val currentMultiplicationSign = settingsSaver!!.multiplicationSignIndex
        val multiplicationSigns = resources.getStringArray(R.array.multiplication_signs)
        val multiplicationSignPicker = initPicker(R.id.multiplicationPicker, multiplicationSigns, currentMultiplicationSign)
        // Each scroll stores the new index at once; Stats uses the index to pick a sign from the
        // same string array.
        multiplicationSignPicker?.setOnValueChangedListener { _, _, newVal ->
            settingsSaver?.multiplicationSignIndex = newVal
        }

        val currentDivisionSign = settingsSaver!!.divisionSignIndex
        val divisionSigns = resources.getStringArray(R.array.division_signs)
        val divisionSignPicker = initPicker(R.id.divisionPicker, divisionSigns, currentDivisionSign)
        divisionSignPicker?.setOnValueChangedListener { _, _, newVal ->
            settingsSaver?.divisionSignIndex = newVal
        }
    }

    /**
     * Order matters: the range is set before displayedValues, whose length must cover maxValue -
     * minValue + 1, and the value is set last so it lands inside that range. A three-entry array
     * gives the range 0 to 2.
     */
    private fun initPicker(id: Int, values: Array<String>, startVal: Int):  NumberPicker? {
        val picker = view?.findViewById<NumberPicker>(id)
        picker?.minValue = 0
        picker?.maxValue = values.size -1
        picker?.displayedValues = values
        picker?.value = startVal
        return picker
    }

    override fun onClick(v: View) {
        when(v.id){
            // A Switch toggles itself before its click listener runs, so isChecked already holds
            // the new state.
            R.id.numberFlipSwitch -> settingsSaver?.flippedNumPad = (v as Switch).isChecked
            R.id.settingsBack -> activity?.back()
            R.id.soundSwitch -> {
                val isSoundChecked = (v as Switch).isChecked
                settingsSaver?.sound = isSoundChecked
                // Besides saving the flag, the sound player in MainActivity is created or released
                // right away.
                if(isSoundChecked) {
                    activity?.initSoundPlayer()
                } else {
                    activity?.releaseSoundPlayer()
                }
            }
        }
    }
}
