/*
 * Dagger factory that produces an AlarmsDatabase by passing the provided Context to
 * AlarmsModule.provideAlarmDatabase. The instance get() runs the static helper, which also rejects
 * a null result.
 */
package dssl.client.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.AlarmsDatabase;

import javax.inject.Provider;

public final class AlarmsModule_ProvideAlarmDatabaseFactory implements Factory<AlarmsDatabase> {
  private final AlarmsModule module;

  private final Provider<Context> contextProvider;

  public AlarmsModule_ProvideAlarmDatabaseFactory(AlarmsModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AlarmsDatabase get() {
    // Holds no instance of its own. Each call fetches a Context and asks the module again, so any
    // single-instance behaviour must come from a wrapping provider.
    return provideAlarmDatabase(module, contextProvider.get());
  }

  public static AlarmsModule_ProvideAlarmDatabaseFactory create(AlarmsModule module,
      Provider<Context> contextProvider) {
    return new AlarmsModule_ProvideAlarmDatabaseFactory(module, contextProvider);
  }

  /**
   * Throws NullPointerException with the given message if the module method returns null.
   */
  public static AlarmsDatabase provideAlarmDatabase(AlarmsModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideAlarmDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
