/*
 * Describes one event channel: a producer, a root index name and an optional child object whose
 * toString forms a narrower index "root:child". subscribe, unsubscribe and send go through
 * SubscriptionWindow's static helpers to the shared MainActivity.subscriptions instance, and they
 * do nothing while that instance is null. When the child object changes, the child bus is renamed
 * in that registry so its existing subscribers keep receiving events.
 */
package dssl.client.events;

import dssl.client.MainActivity;

public class Subscription {
    private Object eventProducer;
    private Object enumerateParams;

    private String rootIndex;
    private Object childObject;

    public Subscription(Object producer, String rootIndex) {
        this(producer, rootIndex, null);
    }

    public Subscription(Object producer, String rootIndex, Object child) {
        eventProducer = producer;
        this.rootIndex = rootIndex;
        childObject = child;
    }

    public String rootIndex() {
        return rootIndex;
    }

    /**
     * Null when there is no child. With root "ChannelEvents" and a child whose toString is "5", it
     * yields "ChannelEvents:5".
     */
    public String childIndex() {
        return childObject != null ? rootIndex() + ":" + childObject.toString() : null;
    }

    public Object getProducer() {
        return eventProducer;
    }

    public Object getEnumerateParams() {
        return enumerateParams;
    }

    /**
     * Returns this so calls can be chained. The params replace the child object as the
     * registration tag and are passed as the producer argument when sending.
     */
    public Subscription enumerateWithParams(Object params) {
        enumerateParams = params;
        return this;
    }

    public void setChildObject(Object child) {
        String oldIndex = childIndex();
        childObject = child;
        String newIndex = childIndex();

        // Renames only when both the old and the new child exist. Adding a first child or clearing
        // it leaves the registry untouched.
        if (oldIndex != null && newIndex != null)
            if (MainActivity.subscriptions != null)
                MainActivity.subscriptions.updateSubscriptionIndex(oldIndex, newIndex);
    }

    public Object getChildObject() {
        return childObject;
    }

    public void subscribe(Object observer) {
        SubscriptionWindow.subscribeToEvents(observer, this);
    }

    public void unsubscribe(Object observer) {
        SubscriptionWindow.unsubscribeFromEvents(observer, this);
    }

    public void send(Object event, Object notifyer) {
        SubscriptionWindow.sendEvent(event, this, notifyer);
    }
}
