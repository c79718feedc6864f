/*
 * Screen that shows the progress of a cloud account confirmation and forwards the get-started and
 * retry clicks to ConfirmationViewModel. The view model's confirmationState picks one of three
 * content_flipper pages: 0 for progress, 1 for success, 2 for error. When openCloudGetStarted
 * emits an account, the activity starts SplashScreenActivity with a get-started action and that
 * account, then closes itself together with its task.
 */
package dssl.client.screens.cloud.confirmation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.github.tmurakami.aackt.lifecycle.subscribeChanges
import dagger.android.support.DaggerAppCompatActivity
import dssl.client.R
import dssl.client.screens.SplashScreenActivity
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_confirmation.*

class ConfirmationActivity : DaggerAppCompatActivity() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    // Created lazily, and first touched after super.onCreate, by which time the Dagger base class
    // has already filled viewModelFactory.
    private val model: ConfirmationViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation)

        findViewById<Button>(R.id.get_started_button).setOnClickListener {
            model.getStartedClicked()
        }

        findViewById<Button>(R.id.retry_button).setOnClickListener {
            model.retryClicked()
        }

        model.openCloudGetStarted.subscribeChanges(this) { account ->
            startActivity(
                Intent(this, SplashScreenActivity::class.java).apply {
                    action = "dssl.client.action.CLOUD_GET_STARTED"
                    putExtra(
                        "dssl.client.extra.CLOUD_ACCOUNT",
                        account
                    )
                    // The new activity needs a task of its own because the current task is removed
                    // right after this launch.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            // Only the splash screen is left running, so the user cannot go back to this screen.
            finishAndRemoveTask()
        }

        model.confirmationState.observe(this,
            Observer<ConfirmationState> { state ->
                when (state) {
                    // Both in-progress states share page 0, so moving from confirmation to home
                    // node sync leaves the screen unchanged.
                    ConfirmationState.Confirmation, ConfirmationState.HomeNodeSync -> {
                        title_text.setText(R.string.confirmation_progress)
                        content_flipper.displayedChild = 0
                    }
                    is ConfirmationState.Success -> {
                        title_text.setText(R.string.confirmation_success)
                        content_flipper.displayedChild = 1
                    }
                    is ConfirmationState.Error -> {
                        title_text.setText(R.string.confirmation_error)
                        content_flipper.displayedChild = 2

                        // GONE rather than INVISIBLE drops the button's space from the layout;
                        // InvalidLink and AccountNotFound hide it, and NetworkError shows it.
                        retry_button.visibility = if (state.isRetryable) View.VISIBLE else View.GONE
                        error_description.setText(state.getErrorId())
                    }
                }
            })
    }

    // The when covers every Error subclass with no else branch, so adding a new subclass breaks
    // compilation until it gets a message here.
    private fun ConfirmationState.Error.getErrorId() =
        when (this) {
            ConfirmationState.Error.InvalidLink -> R.string.confirmation_invalid_link
            ConfirmationState.Error.AccountNotFound -> R.string.confirmation_account_not_found
            is ConfirmationState.Error.NetworkError -> R.string.confirmation_network_error
        }
}
