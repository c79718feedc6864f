/*
 * Binds the Application as Context and provides shared Firebase analytics and remote-config
 * instances.
 */
package dssl.client.di.modules

import android.app.Application
import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

/**
 * Модуль с общими зависимостями приложения
 */
@Module
class ApplicationModule {

    /**
     * Unscoped, yet it always returns the same Application instance that the component builder
     * bound.
     */
    @Provides
    fun bindContext(application: Application): Context {
        return application
    }

    @Singleton
    @Provides
    fun provideAnalitycs(context: Context): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(context)
    }

    @Singleton
    @Provides
    fun provideRemoteConfig(): FirebaseRemoteConfig {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // 86400 seconds is 24 hours between remote fetches; setConfigSettingsAsync is not awaited,
        // so the instance may be returned before these settings take effect.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(86400)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        return remoteConfig
    }
}
