/*
 * Presents the trial promo offer as a dialog with a carousel of promo features and a subscribe
 * button. Dagger fills in the cloud client in onAttach, before onCreateDialog builds the view.
 * Each time the dialog is shown, it sends a Show action for the promo invite to the cloud in a
 * coroutine and logs an analytics event. Pressing subscribe hands control to the callback and
 * closes the dialog. The nested adapter and view holder turn text and image array resources into
 * carousel pages.
 */
package dssl.client.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ArrayRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.FirebaseAnalytics

import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.ImageWithTextAdapter
import dssl.client.common.interfaces.BaseViewHolder
import dssl.client.extensions.ImageTextTuple
import dssl.client.extensions.getHomeApi
import dssl.client.restful.Cloud
import dssl.client.screens.cloud.InfoMessage
import dssl.client.screens.cloud.MessageAction
import dssl.client.screens.cloud.UpdateInfoMessageRequest
import dssl.client.widgets.CarouselView

import javax.inject.Inject

import kotlinx.coroutines.launch

open class EnableTrialDialog : DialogFragment() {

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Injected in onAttach and used only from the coroutine in increaseCloudShowPromoCounter.
     */
    @Inject
    lateinit var cloud: Cloud

    /**
     * Optional listener; without one, the subscribe button only dismisses the dialog.
     */
    var callback: Callback? = null

    interface Callback {
        fun onSubscribeButtonClicked()
    }

    companion object {
        fun newInstance(): EnableTrialDialog {
            return EnableTrialDialog()
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so cloud is already set by the time any later
        // lifecycle callback can use it.
        TrassirApp.getInstance().appComponent.inject(this)
        analytics = FirebaseAnalytics.getInstance(context)

        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)

        // Inflated with the builder's context so the view takes the dialog theme; no parent is
        // given because the dialog installs the view itself.
        val view = LayoutInflater.from(builder.context).inflate(R.layout.layout_dialog_enable_trial, null)
        // The carousel pages come from the text and image array resources passed to the adapter.
        view.findViewById<CarouselView>(R.id.promo_carousel_view).setAdapter(
            PromoFeaturesAdapter(
                requireContext(),
                R.array.promo_features_texts,
                R.array.promo_features_images
            )
        )
        builder.setView(view)

        // The button sits inside the custom layout rather than being a dialog button, so it must
        // dismiss the dialog explicitly.
        view.findViewById<Button>(R.id.button_subscribe).setOnClickListener {
            callback?.onSubscribeButtonClicked()
            dismiss()
        }

        val alertDialog = builder.create()
        // Runs on every show, so the cloud report and the analytics event count each display
        // rather than each creation.
        alertDialog.setOnShowListener {
            increaseCloudShowPromoCounter(MessageAction.Show)

            analytics.logEvent("show_promo_invite", null)
        }

        return alertDialog
    }

    // Reports the given promo invite action to the cloud
    private fun increaseCloudShowPromoCounter(messageAction: MessageAction) {
        // Runs in the fragment's lifecycle scope, so the request is cancelled if the dialog
        // fragment is destroyed before it finishes. It fetches the API and the current session id,
        // then posts the promo-invite message with the given action.
        lifecycleScope.launch {
            val homeApi = cloud.getHomeApi()
            val currentSid = cloud.getCurrentSid()
            val request = UpdateInfoMessageRequest(InfoMessage.PromoInvite, messageAction)
            homeApi.updateInfoMessage(currentSid, request)
        }
    }

    /**
     * Supplies the carousel pages. Dataset items are cast to ImageTextTuple, so the base adapter's
     * dataset must hold that type.
     */
    class PromoFeaturesAdapter(
        context: Context,
        @ArrayRes textRes: Int,
        @ArrayRes imageRes: Int
    ) : ImageWithTextAdapter<PromoFeaturesViewHolder>(context, textRes, imageRes) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoFeaturesViewHolder {
            return PromoFeaturesViewHolder.create(parent)
        }

        override fun onBindViewHolder(holder: PromoFeaturesViewHolder, position: Int) {
            holder.bindTo(dataset[position] as ImageTextTuple)
        }
    }

    class PromoFeaturesViewHolder(itemView: View) : BaseViewHolder<ImageTextTuple>(itemView) {
        companion object {
            fun create(parent: ViewGroup): PromoFeaturesViewHolder {
                // Inflated against the parent to get its layout params but not attached, since the
                // list attaches the holder's view itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.promo_feature_item, parent, false)
                return PromoFeaturesViewHolder(view)
            }
        }

        override fun bindTo(item: ImageTextTuple) {
            // Destructuring yields the text resource first and the image resource second.
            val (textRes, imageRes) = item
            containerView.findViewById<TextView>(R.id.text).setText(textRes)
            containerView.findViewById<ImageView>(R.id.image).setImageResource(imageRes)

            val pageIndexTextView = containerView.findViewById<TextView>(R.id.page_index)
            // Shows a 1-based page number: the first page, at position 0, reads 1.
            pageIndexTextView.text = (adapterPosition + 1).toString()
        }
    }

}
