/*
 * Assembles an AlarmsRepository from five dependencies held as providers. The constructor and
 * create only store the providers, and nothing is resolved until get runs. At that point get
 * resolves the gate, database, WorkManager and SharedPreferences, but hands the Cloud provider
 * itself to the repository. The repository therefore decides when, and how often, to obtain a
 * Cloud.
 */
package dssl.client.cloud;

import android.content.SharedPreferences;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import dssl.client.db.AlarmsDatabase;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class AlarmsRepository_Factory implements Factory<AlarmsRepository> {
  private final Provider<AlarmGate> gateProvider;

  private final Provider<AlarmsDatabase> dbProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<SharedPreferences> settingsProvider;

  private final Provider<Cloud> cloudProvider;

  public AlarmsRepository_Factory(
      Provider<AlarmGate> gateProvider,
      Provider<AlarmsDatabase> dbProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<SharedPreferences> settingsProvider,
      Provider<Cloud> cloudProvider) {
    this.gateProvider = gateProvider;
    this.dbProvider = dbProvider;
    this.workManagerProvider = workManagerProvider;
    this.settingsProvider = settingsProvider;
    this.cloudProvider = cloudProvider;
  }

  @Override
  public AlarmsRepository get() {
    // Four providers are resolved here in constructor order, while cloudProvider is passed
    // unresolved, so building the repository never creates a Cloud by itself.
    return newInstance(
        gateProvider.get(),
        dbProvider.get(),
        workManagerProvider.get(),
        settingsProvider.get(),
        cloudProvider);
  }

  public static AlarmsRepository_Factory create(
      Provider<AlarmGate> gateProvider,
      Provider<AlarmsDatabase> dbProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<SharedPreferences> settingsProvider,
      Provider<Cloud> cloudProvider) {
    return new AlarmsRepository_Factory(
        gateProvider, dbProvider, workManagerProvider, settingsProvider, cloudProvider);
  }

  /**
   * Unlike the other four parameters, cloud stays a Provider; the argument order must match the
   * AlarmsRepository constructor: gate, db, workManager, settings, cloud.
   */
  public static AlarmsRepository newInstance(
      AlarmGate gate,
      AlarmsDatabase db,
      WorkManager workManager,
      SharedPreferences settings,
      Provider<Cloud> cloud) {
    return new AlarmsRepository(gate, db, workManager, settings, cloud);
  }
}
