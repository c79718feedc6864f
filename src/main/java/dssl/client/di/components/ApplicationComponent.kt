/*
 * Declares the application-wide singleton Dagger graph. The builder takes the Application, the
 * listed modules supply every other binding, and the generated component injects TrassirApp
 * through AndroidInjector. The accessor members hand shared objects to code that cannot get
 * constructor or field injection. The inject overloads fill the @Inject fields of screens,
 * fragments and one dialog that are created outside the activity subcomponents declared in
 * ActivityBindingsModule.
 */
package dssl.client.di.components

import android.app.Application
import android.content.Context

import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule
import dagger.android.AndroidInjector

import dssl.client.TrassirApp
import dssl.client.cloud.export.ArchiveExportManager
import dssl.client.data.ServerRepository
import dssl.client.data.TemplateRepository
import dssl.client.db.MainDatabase
import dssl.client.di.modules.ActivityBindingsModule
import dssl.client.di.modules.AlarmsModule
import dssl.client.di.modules.ApiModule
import dssl.client.di.modules.ApiModule.Companion.THUMBNAIL_API_LOCAL
import dssl.client.di.modules.ApiModule.Companion.THUMBNAIL_API_REMOTE
import dssl.client.di.modules.ApplicationModule
import dssl.client.di.modules.BillingModule
import dssl.client.di.modules.ConnectionModule
import dssl.client.di.modules.RepositoryModule
import dssl.client.di.modules.SettingsModule
import dssl.client.di.modules.ViewModelFactoryModule
import dssl.client.di.modules.ViewModelModule
import dssl.client.di.modules.WorkManagerModule
import dssl.client.dialogs.EnableTrialDialog
import dssl.client.network.Connection
import dssl.client.restful.Cloud
import dssl.client.restful.DeviceFactory
import dssl.client.restful.Settings
import dssl.client.restful.ThumbnailApi
import dssl.client.screens.ScreenVideo2
import dssl.client.screens.ScreenVideoPager
import dssl.client.screens.alarms.categories.ScreenAlarmCategories
import dssl.client.screens.alarms.content.ScreenAlarmContent
import dssl.client.screens.alarms.details.ScreenAlarmDetails
import dssl.client.screens.alarms.list.ScreenAlarms
import dssl.client.screens.cloud.AccountTypeFragment
import dssl.client.screens.cloud.ScreenCloudRegistration
import dssl.client.screens.cloud.ScreenCloudRegistrationForms
import dssl.client.screens.cloud.UserDataFragment
import dssl.client.screens.setup.ScreenAddManually
import dssl.client.screens.setup.ScreenCameraAdded
import dssl.client.screens.setup.hotspot.ScreenCameraModelSelection
import dssl.client.screens.setup.hotspot.ScreenHotspotSetupProgress
import dssl.client.screens.setup.hotspot.ScreenQrHint
import dssl.client.util.CloudConnectionManager

import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        ApplicationModule::class,
        AndroidInjectionModule::class,
        ActivityBindingsModule::class,
        ConnectionModule::class,
        RepositoryModule::class,
        BillingModule::class,
        SettingsModule::class,
        AlarmsModule::class,
        ApiModule::class,
        ViewModelFactoryModule::class,
        ViewModelModule::class,
        WorkManagerModule::class
    ]
)
interface ApplicationComponent : AndroidInjector<TrassirApp> {
    fun getContext(): Context

    fun getConnection(): Connection

    fun getSettings(): Settings

    /**
     * Returns a Provider rather than the instance, so each get() resolves Settings from the graph
     * at call time; whether that yields a new object depends on how the binding is scoped.
     */
    fun getSettingsProvider(): Provider<Settings>

    fun getDeviceFactory(): DeviceFactory

    val cloud: Cloud

    val serverRepository: ServerRepository

    fun getTemplateRepository(): TemplateRepository

    val cloudConnectionManager: CloudConnectionManager

    fun getArchiveExportManager(): ArchiveExportManager

    fun getDatabase(): MainDatabase

    /**
     * The get: target puts the qualifier on the generated getter, which is where Dagger reads it;
     * without it both properties would ask for an unqualified ThumbnailApi, which ApiModule does
     * not provide.
     */
    @get:Named(THUMBNAIL_API_LOCAL)
    val localThumbnailApi: ThumbnailApi

    @get:Named(THUMBNAIL_API_REMOTE)
    val remoteThumbnailApi: ThumbnailApi

    /**
     * Dagger picks the overload at compile time from the declared type, so a subclass instance
     * passed here gets only the fields declared on the matching type and its supertypes.
     */
    fun inject(screen: ScreenAddManually)
    fun inject(screen: ScreenCameraModelSelection)
    fun inject(screen: ScreenHotspotSetupProgress)
    fun inject(screen: ScreenVideo2)
    fun inject(screen: ScreenCloudRegistration)
    fun inject(screen: ScreenCloudRegistrationForms)
    fun inject(screen: ScreenQrHint)
    fun inject(screen: ScreenCameraAdded)
    fun inject(fragment: UserDataFragment)
    fun inject(fragment: AccountTypeFragment)
    fun inject(screenAlarmCategories: ScreenAlarmCategories)
    fun inject(screenAlarmDetails: ScreenAlarmDetails)
    fun inject(screenAlarmContent: ScreenAlarmContent)
    fun inject(screen: EnableTrialDialog)
    fun inject(screenAlarms: ScreenAlarms)
    fun inject(screen: ScreenVideoPager)

    @Component.Builder
    interface Builder {
        // The Application must be supplied before build(), because Dagger's generated build()
        // throws IllegalStateException otherwise; ApplicationModule then exposes this same
        // instance as Context.
        @BindsInstance
        fun application(application: Application): Builder

        fun build(): ApplicationComponent
    }
}
