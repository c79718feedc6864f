/*
 * Lets an object expose the Subscription under which its events are indexed and sent.
 */
package dssl.client.events;

public interface EventIndexable {

    Subscription getEventSubscription();

}
