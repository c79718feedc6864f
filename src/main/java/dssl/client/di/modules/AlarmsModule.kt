/*
 * Supplies the alarms Room database.
 */
package dssl.client.di.modules

import android.content.Context

import androidx.room.Room

import dagger.Module
import dagger.Provides

import dssl.client.db.AlarmsDatabase

import javax.inject.Singleton

/**
 * Модуль отвечающий за предоставление БД тревог
 */
@Module
class AlarmsModule {
    @Singleton
    @Provides
    fun provideAlarmDatabase(context: Context): AlarmsDatabase {
        // Singleton scope keeps one open instance of alarms.db for the whole graph, built from the
        // Context bound in ApplicationModule.
        return Room.databaseBuilder(context, AlarmsDatabase::class.java, "alarms.db")
            .build()
    }
}
