package dssl.client.di.modules

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import dagger.Module
import dagger.Provides

/**
 * The app's default preference store, the one the preference screens write.
 */
@Module
class SettingsModule {

    /**
     * This has no scope annotation, so every injection runs this lookup again instead of reusing
     * one held instance.
     */
    @Provides
    fun provideSharedPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
