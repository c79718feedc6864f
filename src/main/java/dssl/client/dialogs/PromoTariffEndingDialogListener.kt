/*
 * Handles the refill click in two steps. It starts a background request that resets the promo end
 * warning on the server for the current session. It then moves straight to the money section
 * without waiting for that request. The coroutine belongs to the parent lifecycle, so it is
 * cancelled if that owner is destroyed.
 */
package dssl.client.dialogs

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import dssl.client.R
import dssl.client.extensions.getHomeApi
import dssl.client.navigationbar.NavigationRoot
import dssl.client.restful.Cloud
import dssl.client.screens.cloud.InfoMessage
import dssl.client.screens.cloud.MessageAction
import dssl.client.screens.cloud.UpdateInfoMessageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class PromoTariffEndingDialogListener(
    private val cloud: Cloud,
    private val router: NavigationRoot,
    private val parentLifecycleOwner: LifecycleOwner
) : PromoTariffEndingDialog.ButtonListener {

    override fun onRefillButtonClicked() {
        parentLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                cloud.getHomeApi().updateInfoMessage(
                    cloud.currentSid,
                    UpdateInfoMessageRequest(
                        InfoMessage.PromoEndWarning,
                        MessageAction.Reset
                    )
                )
            } catch (ex: Exception) {
                // A failed reset is only logged, and navigation still happens, so the user gets no
                // sign of the error.
                Timber.i(ex, "Failed to reset promo end warning")
            }
        }

        router.navigateByMenuItem(R.id.menu_action_money)
    }
}
