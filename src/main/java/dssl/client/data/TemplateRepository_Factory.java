/*
 * Dagger factory for TemplateRepository. It keeps providers for the template and template channel
 * DAOs, and get resolves both to construct a new repository through newInstance. The static create
 * wraps providers into a factory.
 */
package dssl.client.data;

import dagger.internal.Factory;

import dssl.client.db.dao.TemplateChannelsDao;
import dssl.client.db.dao.TemplateDao;

import javax.inject.Provider;

public final class TemplateRepository_Factory implements Factory<TemplateRepository> {
  private final Provider<TemplateDao> templateDaoProvider;

  private final Provider<TemplateChannelsDao> templateChannelsDaoProvider;

  public TemplateRepository_Factory(Provider<TemplateDao> templateDaoProvider,
      Provider<TemplateChannelsDao> templateChannelsDaoProvider) {
    this.templateDaoProvider = templateDaoProvider;
    this.templateChannelsDaoProvider = templateChannelsDaoProvider;
  }

  @Override
  public TemplateRepository get() {
    // Both providers are queried on every call, and each get yields a distinct repository object.
    return newInstance(templateDaoProvider.get(), templateChannelsDaoProvider.get());
  }

  public static TemplateRepository_Factory create(
      Provider<TemplateDao> templateDaoProvider,
      Provider<TemplateChannelsDao> templateChannelsDaoProvider) {
    return new TemplateRepository_Factory(templateDaoProvider, templateChannelsDaoProvider);
  }

  /**
   * The template DAO comes first and the template channels DAO second, matching the constructor.
   */
  public static TemplateRepository newInstance(TemplateDao templateDao,
      TemplateChannelsDao templateChannelsDao) {
    return new TemplateRepository(templateDao, templateChannelsDao);
  }
}
