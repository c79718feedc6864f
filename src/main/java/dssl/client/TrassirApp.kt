/*
 * Application entry point. Dagger builds the component graph through applicationInjector and fills
 * the injected fields before onCreate continues. onCreate then sets WorkManager up with the
 * Dagger-built worker factory, activates and fetches remote config, starts Crashlytics through
 * Fabric, and plants a Timber tree that forwards logs to it. The companion stores the created
 * instance for static access, so getInstance only works once onCreate has run.
 */
package dssl.client

import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import androidx.work.WorkManager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.ndk.CrashlyticsNdk
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dagger.android.AndroidInjector
import dssl.client.billing.workers.WorkerComponent
import dssl.client.di.components.ApplicationComponent
import dssl.client.di.components.DaggerApplicationComponent
import io.fabric.sdk.android.Fabric
import javax.inject.Inject
import javax.inject.Provider
import timber.log.Timber

open class TrassirApp : DaggerMultiDexApplication() {
    @Inject
    lateinit var appComponent: ApplicationComponent

    @Inject
    lateinit var remoteConfig: FirebaseRemoteConfig

    @Inject
    lateinit var workerComponent: Provider<WorkerComponent.Builder>

    override fun onCreate() {
        super.onCreate()
        // Set first, so anything called later in onCreate can already reach getInstance.
        instance = this

        // Initializing the WorkManager
        val component = workerComponent.get().build()
        // Workers that WorkManager creates get their dependencies through this factory from the
        // worker component.
        val factories = component.factory()

        val config = Configuration.Builder()
            .setWorkerFactory(factories)
            .build()

        // WorkManager is initialized by hand with the custom factory; it must not already be
        // initialized, or this call throws.
        WorkManager.initialize(this, config)

        // activate applies values fetched earlier, while fetch loads new ones that only take
        // effect at a later activation.
        remoteConfig.activate()
        remoteConfig.fetch()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Fabric.with(this, Crashlytics(), CrashlyticsNdk(), Answers())
        Timber.plant(CrashlyticsReportingTree())
    }

    override fun applicationInjector(): AndroidInjector<out DaggerMultiDexApplication> {
        return DaggerApplicationComponent.builder()
            .application(this)
            .build()
    }

    companion object {
        private lateinit var instance: TrassirApp

        @JvmStatic
        fun getInstance(): TrassirApp {
            return instance
        }

        @JvmStatic
        private fun setInstance(app: TrassirApp) {
            instance = app
        }
    }

    private class CrashlyticsReportingTree : Timber.DebugTree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose and debug messages are dropped, so only info and above reach Crashlytics.
            if (priority <= Log.DEBUG) {
                return
            }

            Crashlytics.setInt(PRIORITY, priority)
            Crashlytics.setString(TAG, tag)
            Crashlytics.setString(MESSAGE, message)

            // Messages without a throwable, or at warning level and below, go in as text. Errors
            // and asserts that carry a throwable are recorded as non-fatal exceptions.
            if (t == null || priority <= Log.WARN) {
                Crashlytics.log(priority, tag, message)
            } else {
                Crashlytics.logException(t)
            }
        }

        companion object {
            private const val PRIORITY = "priority"
            private const val TAG = "tag"
            private const val MESSAGE = "message"
        }
    }
}
