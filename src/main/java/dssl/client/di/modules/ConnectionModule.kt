/*
 * Provides network-related objects: a shared Connection, a CloudConnectionManager wired to the
 * repository, cloud and device factory, and the system ConnectivityManager. Including
 * RepositoryModule makes ServerRepository available wherever this module is used.
 */
package dssl.client.di.modules

import android.content.Context
import android.net.ConnectivityManager

import androidx.core.content.ContextCompat

import dagger.Module
import dagger.Provides

import dssl.client.R
import dssl.client.data.ServerRepository
import dssl.client.network.Connection
import dssl.client.restful.Cloud
import dssl.client.restful.DeviceFactory
import dssl.client.util.CloudConnectionManager

import javax.inject.Singleton

/**
 * Модуль отвечающий за предоставление зависимостей,
 * связанных с сетью.
 */
@Module(
    includes = [
        RepositoryModule::class
    ]
)
class ConnectionModule {
    /**
     * Обощенный предоставлятель доступа к удаленным сервисам
     */
    @Singleton
    @Provides
    fun provideConnection(): Connection {
        // apply runs trustAllTrassirHosts on the new Connection before it is stored as the
        // singleton, so every consumer receives it already configured.
        return Connection().apply {
            trustAllTrassirHosts()
        }
    }

    @Singleton
    @Provides
    fun provideCCM(
        context: Context,
        serverRepository: ServerRepository,
        cloud: Cloud,
        deviceFactory: DeviceFactory
    ): CloudConnectionManager {
        // The first argument comes from the integer resource cloud_connection_size, so it can vary
        // by resource configuration.
        return CloudConnectionManager(
            context.resources.getInteger(R.integer.cloud_connection_size),
            serverRepository,
            cloud,
            deviceFactory
        )
    }

    /**
     * requireNotNull throws IllegalArgumentException if the service is unavailable; being
     * unscoped, it is looked up again on each injection.
     */
    @Provides
    fun provideConnectivityManager(context: Context) =
        requireNotNull(ContextCompat.getSystemService(context, ConnectivityManager::class.java))
}
