/*
 * Builds the app's single Room database and gives its DAOs to Dagger. Each DAO provider takes the
 * database as its argument, so Dagger must create the database first, and every DAO comes from
 * that one instance. Marking all methods @Singleton keeps one database and one of each DAO for the
 * life of the owning component.
 */
package dssl.client.di.modules

import android.app.Application

import androidx.room.Room

import dagger.Module
import dagger.Provides

import dssl.client.db.MainDatabase
import dssl.client.db.dao.CameraPlaceholdersDao
import dssl.client.db.dao.ChannelStatisticsDao
import dssl.client.db.dao.ChannelsDao
import dssl.client.db.dao.CloudServerOfflineCapabilitiesDao
import dssl.client.db.dao.CloudUsersDao
import dssl.client.db.dao.PurchaseDao
import dssl.client.db.dao.ServersDao
import dssl.client.db.dao.TemplateChannelsDao
import dssl.client.db.dao.TemplateDao

import javax.inject.Singleton

@Module
class RepositoryModule {

	@Provides
	@Singleton
	fun provideMainDatabase(context: Application): MainDatabase {
		// Room applies these migrations upward from the stored version, and a file at version 1
		// can take the direct 1-to-3 step instead of chaining 1-2 and 2-3. No destructive fallback
		// is set, so an installed version with no path through these migrations makes opening the
		// database fail.
		return Room.databaseBuilder(context.applicationContext, MainDatabase::class.java, "trassir.db")
				.addMigrations(MainDatabase.MIGRATION_1_2)
				.addMigrations(MainDatabase.MIGRATION_2_3)
				.addMigrations(MainDatabase.MIGRATION_1_3)
				.addMigrations(MainDatabase.MIGRATION_3_4)
				.addMigrations(MainDatabase.MIGRATION_4_5)
				.addMigrations(MainDatabase.MIGRATION_5_6)
				.addMigrations(MainDatabase.MIGRATION_6_7)
				.build()
	}

	@Provides
	@Singleton
	fun provideCloudUsersDao(db: MainDatabase): CloudUsersDao {
		return db.cloudUsersDao
	}

	@Provides
	@Singleton
	fun provideServersDao(db: MainDatabase): ServersDao {
		return db.serversDao
	}

	@Provides
	@Singleton
	fun providePurchaseDao(db: MainDatabase): PurchaseDao {
		return db.purchaseDao
	}

	@Provides
	@Singleton
	fun provideChannelsDao(db : MainDatabase): ChannelsDao {
		return db.channelsDao
	}

	@Provides
	@Singleton
	fun provideChannelStatisticsDao(db : MainDatabase): ChannelStatisticsDao {
		return db.channelStatisticsDao
	}

	@Provides
	@Singleton
	fun provideCloudServerOfflineCapabilitiesDao(db: MainDatabase): CloudServerOfflineCapabilitiesDao {
		return db.cloudServerOfflineCapabilitiesDao
	}

	@Provides
	@Singleton
	fun provideTemplatesDao(db : MainDatabase): TemplateDao {
		return db.templateDao
	}

	@Provides
	@Singleton
	fun provideTemplateChannelsDao(db : MainDatabase): TemplateChannelsDao {
		return db.templateChannelsDao
	}

	@Provides
	@Singleton
	fun provideCameraDao(db : MainDatabase): CameraPlaceholdersDao {
		return db.camerasDao
	}
}
