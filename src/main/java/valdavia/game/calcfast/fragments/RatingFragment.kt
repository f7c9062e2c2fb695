/*
 * Builds a rating prompt from the fragment_rating layout with three buttons. Yes opens this app's
 * store page, and both Yes and No tell MainActivity never to show the prompt again. Later only
 * closes the dialog, so the prompt can appear again.
 */
package valdavia.game.calcfast.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R

class RatingFragment : DialogFragment(){
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.layoutInflater
        builder.setView(inflater?.inflate(R.layout.fragment_rating, null))
                .setPositiveButton(R.string.rate_yes) { _, _ ->
                    val appPackageName = activity!!.packageName
                    try {
                        // The market scheme opens the store app. When no activity can handle it,
                        // ActivityNotFoundException is caught and the same listing is opened as a
                        // web address instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }

                    (activity as MainActivity).userNeverWantsReviewPrompt()
                }
                .setNegativeButton(R.string.rate_no){ _, _ ->
                    (activity as MainActivity).userNeverWantsReviewPrompt()
                }
                .setNeutralButton(R.string.rate_later){ _, _ ->}
        return builder.create()
    }
}
