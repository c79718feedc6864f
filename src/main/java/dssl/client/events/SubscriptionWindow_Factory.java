/*
 * A Dagger factory for SubscriptionWindow. get and newInstance each construct a new object, while
 * create always returns the one shared factory instance.
 */
package dssl.client.events;

import dagger.internal.Factory;

public final class SubscriptionWindow_Factory implements Factory<SubscriptionWindow> {

    private static final SubscriptionWindow_Factory INSTANCE = new SubscriptionWindow_Factory();

    @Override
    public SubscriptionWindow get() {
        return new SubscriptionWindow();
    }

    public static SubscriptionWindow_Factory create() {
        return INSTANCE;
    }

    public static SubscriptionWindow newInstance() {
        return new SubscriptionWindow();
    }

}
