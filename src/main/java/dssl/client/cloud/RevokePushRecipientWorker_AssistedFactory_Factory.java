/*
 * Hands out RevokePushRecipientWorker_AssistedFactory objects through one stateless shared
 * factory; each get builds a new assisted factory with no arguments.
 */
package dssl.client.cloud;

import dagger.internal.Factory;

public final class RevokePushRecipientWorker_AssistedFactory_Factory implements Factory<RevokePushRecipientWorker_AssistedFactory> {
  /**
   * The factory keeps no fields, so this single static instance serves every create call.
   */
  private static final RevokePushRecipientWorker_AssistedFactory_Factory INSTANCE = new RevokePushRecipientWorker_AssistedFactory_Factory();

  @Override
  public RevokePushRecipientWorker_AssistedFactory get() {
    return newInstance();
  }

  public static RevokePushRecipientWorker_AssistedFactory_Factory create() {
    return INSTANCE;
  }

  public static RevokePushRecipientWorker_AssistedFactory newInstance() {
    return new RevokePushRecipientWorker_AssistedFactory();
  }
}
