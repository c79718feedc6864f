/*
 * Supplies BillingDoorway instances for dependency injection: create always returns one shared
 * factory, while get and newInstance each build a new BillingDoorway.
 */
package dssl.client.billing;

import dagger.internal.Factory;

public final class BillingDoorway_Factory implements Factory<BillingDoorway> {
  private static final BillingDoorway_Factory INSTANCE = new BillingDoorway_Factory();

  @Override
  public BillingDoorway get() {
    return new BillingDoorway();
  }

  public static BillingDoorway_Factory create() {
    return INSTANCE;
  }

  public static BillingDoorway newInstance() {
    return new BillingDoorway();
  }
}
