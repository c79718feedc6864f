/*
 * Supplies WorkManager from the graph's Context and attaches WorkerComponent as a subcomponent;
 * the unscoped provider calls getInstance on every injection.
 */
package dssl.client.di.modules

import android.content.Context

import androidx.work.WorkManager

import dagger.Module
import dagger.Provides

import dssl.client.billing.workers.WorkerComponent

import kotlin.jvm.JvmStatic

@Module(subcomponents = [WorkerComponent::class])
object WorkManagerModule {

    @Provides
    @JvmStatic
    fun provideWorkManager(context: Context): WorkManager {
        return WorkManager.getInstance(context)
    }
}
