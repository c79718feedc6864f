/*
 * Supplies HotspotManager objects through one shared factory object; each get or newInstance call
 * builds a fresh HotspotManager with no arguments.
 */
package dssl.client.camera.setup;

import dagger.internal.Factory;

public final class HotspotManager_Factory implements Factory<HotspotManager> {
  /**
   * The factory keeps no fields, so this single static instance serves every create call.
   */
  private static final HotspotManager_Factory INSTANCE = new HotspotManager_Factory();

  @Override
  public HotspotManager get() {
    return newInstance();
  }

  public static HotspotManager_Factory create() {
    return INSTANCE;
  }

  public static HotspotManager newInstance() {
    return new HotspotManager();
  }
}
