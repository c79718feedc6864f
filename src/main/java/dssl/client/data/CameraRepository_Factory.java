/*
 * Dagger factory for CameraRepository. It stores providers for the camera placeholder, channel and
 * channel statistics DAOs, and each get call resolves all three and builds a new repository
 * through newInstance. The static create wraps providers into a factory, while newInstance takes
 * DAOs the caller already holds.
 */
package dssl.client.data;

import dagger.internal.Factory;

import dssl.client.db.dao.CameraPlaceholdersDao;
import dssl.client.db.dao.ChannelStatisticsDao;
import dssl.client.db.dao.ChannelsDao;

import javax.inject.Provider;

public final class CameraRepository_Factory implements Factory<CameraRepository> {
  private final Provider<CameraPlaceholdersDao> cameraPlaceholdersDaoProvider;

  private final Provider<ChannelsDao> channelsDaoProvider;

  private final Provider<ChannelStatisticsDao> channelStatisticsDaoProvider;

  public CameraRepository_Factory(
      Provider<CameraPlaceholdersDao> cameraPlaceholdersDaoProvider,
      Provider<ChannelsDao> channelsDaoProvider,
      Provider<ChannelStatisticsDao> channelStatisticsDaoProvider) {
    this.cameraPlaceholdersDaoProvider = cameraPlaceholdersDaoProvider;
    this.channelsDaoProvider = channelsDaoProvider;
    this.channelStatisticsDaoProvider = channelStatisticsDaoProvider;
  }

  @Override
  public CameraRepository get() {
    // The providers are resolved in argument order: placeholders, then channels, then statistics.
    // newInstance must receive them in that same order to match the CameraRepository constructor.
    return newInstance(cameraPlaceholdersDaoProvider.get(), channelsDaoProvider.get(), channelStatisticsDaoProvider.get());
  }

  public static CameraRepository_Factory create(
      Provider<CameraPlaceholdersDao> cameraPlaceholdersDaoProvider,
      Provider<ChannelsDao> channelsDaoProvider,
      Provider<ChannelStatisticsDao> channelStatisticsDaoProvider) {
    return new CameraRepository_Factory(cameraPlaceholdersDaoProvider, channelsDaoProvider, channelStatisticsDaoProvider);
  }

  /**
   * The DAOs are passed to the constructor unchanged, with no checks made here.
   */
  public static CameraRepository newInstance(CameraPlaceholdersDao cameraPlaceholdersDao,
      ChannelsDao channelsDao, ChannelStatisticsDao channelStatisticsDao) {
    return new CameraRepository(cameraPlaceholdersDao, channelsDao, channelStatisticsDao);
  }
}
