/*
 * Keeps only the repository provider, so the repository is fetched anew on each get(). Whether
 * view models share one repository therefore rests on that provider's scope. newInstance builds a
 * view model from a repository given directly.
 */
package dssl.client.screens.alarms.categories;

import dagger.internal.Factory;

import dssl.client.cloud.AlarmsRepository;

import javax.inject.Provider;

/**
 * Dagger factory for AlarmCategoriesViewModel; each get() builds a new view model over the
 * repository.
 */
public final class AlarmCategoriesViewModel_Factory implements Factory<AlarmCategoriesViewModel> {
  private final Provider<AlarmsRepository> repositoryProvider;

  public AlarmCategoriesViewModel_Factory(Provider<AlarmsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AlarmCategoriesViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static AlarmCategoriesViewModel_Factory create(
      Provider<AlarmsRepository> repositoryProvider) {
    return new AlarmCategoriesViewModel_Factory(repositoryProvider);
  }

  public static AlarmCategoriesViewModel newInstance(AlarmsRepository repository) {
    return new AlarmCategoriesViewModel(repository);
  }
}
