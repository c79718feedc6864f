/*
 * Confirmation dialog built from three string resource ids passed to the constructor; pressing its
 * button notifies the optional callback and then closes the dialog.
 */
package dssl.client.dialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ChangeTariffDialog(private val title: Int,
						 private val message: Int,
						 private val buttonOkText: Int) : DialogFragment() {

	/**
	 * The caller sets this before showing; if it stays null, the button only closes the dialog.
	 */
	var callback: Callback? = null

	interface Callback {
		fun onOkButtonClicked()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(requireContext())
		builder.setTitle(title)
		builder.setMessage(message)

		builder.setPositiveButton(buttonOkText) { _, _ ->
			callback?.onOkButtonClicked()
			dismiss()
		}

		return builder.create()
	}
}
