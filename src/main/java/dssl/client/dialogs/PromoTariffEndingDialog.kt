/*
 * Shows an alert dialog built from a custom layout, in which the refill button tells the listener
 * and closes the dialog. Analytics records each time the dialog is shown, and records a rejection
 * when the dialog is dismissed by any other route. The isRejectedByUser flag links the click
 * handler to onDismiss, so the click must clear it before calling dismiss(). The analytics field
 * is set in onAttach, which runs before the dialog is created or dismissed.
 */
package dssl.client.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import dssl.client.R

class PromoTariffEndingDialog : DialogFragment() {
    // Stays true unless the dialog was closed through the refill button
    private var isRejectedByUser = true

    private lateinit var analytics: FirebaseAnalytics

    var buttonListener: ButtonListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        analytics = FirebaseAnalytics.getInstance(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialogBuilder = AlertDialog.Builder(context)

        val promoTariffEndingLayout = LayoutInflater.from(context)
            .inflate(R.layout.promo_tariff_ending_soon_layout, null)

        with(promoTariffEndingLayout) {
            // The lookup allows null, so a layout without btn_refill gives a dialog with no refill
            // action instead of a crash.
            findViewById<Button?>(R.id.btn_refill)?.setOnClickListener { view ->
                isRejectedByUser = false
                buttonListener?.onRefillButtonClicked()
                dismiss()
            }
        }

        dialogBuilder.setView(promoTariffEndingLayout)

        return dialogBuilder.create().apply {
            // This listener fires on every show, so showing the dialog again logs the event again.
            setOnShowListener { analytics.logEvent("show_promo_warning", null) }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (isRejectedByUser) {
            analytics.logEvent("reset_PROMO_END_WARNING", null)
        }
        super.onDismiss(dialog)
    }

    interface ButtonListener {
        fun onRefillButtonClicked()
    }
}
