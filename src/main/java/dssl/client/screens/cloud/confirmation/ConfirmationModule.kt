/*
 * Dagger module that puts ConfirmationViewModel into the ViewModel map under its class key, and
 * provides the confirmation link Uri from the launching intent.
 */
package dssl.client.screens.cloud.confirmation

import android.net.Uri
import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import dssl.client.di.modules.ViewModelKey

@Module
abstract class ConfirmationModule {
    @Binds
    @IntoMap
    @ViewModelKey(ConfirmationViewModel::class)
    abstract fun bindConfirmationViewModel(confirmationViewModel: ConfirmationViewModel): ViewModel

    @Module
    companion object {
        @Provides
        @JvmStatic
        fun provideConfirmationUri(activity: ConfirmationActivity): Uri {
            // Throws IllegalArgumentException when the intent has no data, so a Uri cannot be
            // provided without a link.
            return requireNotNull(activity.intent.data)
        }
    }
}
