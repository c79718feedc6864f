/*
 * Shows the about screen as an alert dialog whose logo reacts to taps.
 */
package dssl.client.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import dssl.client.MainActivity
import dssl.client.R

class AboutDialog : DialogFragment() {
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val alertDialog = AlertDialog.Builder(requireContext())
				.setTitle(R.string.title_section_about)
				.setView(R.layout.about_dialog)
				.setPositiveButton(R.string.ok, null)
				.create()
		
		// The layout passed to setView is only inflated when the dialog shows, so looking up the
		// logo any earlier would return null and the !! would throw.
		alertDialog.setOnShowListener {
			// Tapping the logo counts towards unlocking the debug options
			alertDialog.findViewById<ImageView>(R.id.trassir_logo)!!
					.setOnClickListener {
						MainActivity.increaseDebugSecretCounter()
					}
		}
		
		return alertDialog
	}
}
