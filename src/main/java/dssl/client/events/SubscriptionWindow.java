/*
 * Keeps a registry of OttoBus instances keyed by subscription index and routes subscribe,
 * unsubscribe and send requests to them. Static helpers forward to the shared
 * MainActivity.subscriptions instance and build the standard Subscription objects. Off the main
 * thread each operation runs at once on the caller's thread; on the main thread it is wrapped in a
 * handler and handed to a background request. Buses are created on first subscription and dropped
 * when their last subscriber leaves, and sending stays disabled until resume is called.
 */
package dssl.client.events;

import dssl.client.MainActivity;
import dssl.client.eventbus.OttoBus;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.ShadowResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Cloud;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class SubscriptionWindow {

    /**
     * Shared by the background handlers, which may run on different threads, so every access in
     * this class is synchronized on the map itself.
     */
    public HashMap<String, OttoBus> eventbus = null;
    /**
     * Starts true, so send drops every event until resume is called. Subscribe and unsubscribe are
     * not affected.
     */
    private boolean suspended = true;

    @Inject
    public SubscriptionWindow() {
        eventbus = new HashMap<String, OttoBus>();
    }

    /**
     * Does nothing while the shared instance is unset, so subscriptions made that early are lost.
     */
    public static void subscribeToEvents(Object observer, Subscription sub) {
        if (MainActivity.subscriptions != null)
            MainActivity.subscriptions.subscribe(observer, sub);
    }

    public static void unsubscribeFromEvents(Object observer, Subscription sub) {
        if (MainActivity.subscriptions != null)
            MainActivity.subscriptions.unsubscribe(observer, sub);
    }

    /**
     * Posts to the root bus and, when a child exists, also to the child bus, so root subscribers
     * see every child's events. The enumerate params are passed in the producer position.
     */
    public static void sendEvent(Object event, Subscription sub, Object notifyer) {
        sendEvent(event, sub.getEnumerateParams(), sub.rootIndex(), notifyer);
        if (sub.childIndex() != null)
            sendEvent(event, sub.getEnumerateParams(), sub.childIndex(), notifyer);
    }

    /**
     * Passes the index straight through, so callers can target any bus by name without a
     * Subscription.
     */
    public static void sendEvent(Object event, Object producer, String index, Object notifyer) {
        if (MainActivity.subscriptions != null)
            MainActivity.subscriptions.send(event, producer, index, notifyer);
    }

    /**
     * The argument becomes the child object, so the index is "ChannelEvents:" plus its toString,
     * while the bus producer is the settings channelsProducer.
     */
    public static Subscription getChannelSubscription(Object producer) {
        return new Subscription(MainActivity.settings.channelsProducer, "ChannelEvents", producer);
    }

    /**
     * With a null child, only the "ChannelEvents" root bus is used.
     */
    public static Subscription getChannelSubscription() {
        return getChannelSubscription(null);
    }

    public static Subscription getChannelsScannerSubscription() {
        return new Subscription(null, "ChannelsScannerEvents", null);
    }

    public static Subscription getRegistratorSubscription(Object producer) {
        return new Subscription(MainActivity.settings.registratorsProducer, "RegistratorEvents", producer);
    }

    public static Subscription getRegistratorSubscription() {
        return getRegistratorSubscription(null);
    }

    @Deprecated
    public static Subscription getConnectivitySubscription() {
        return new Subscription(null, "ConnectivityEvents", null);
    }

    public static Subscription getDiscoverySubscription() {
        return new Subscription(MainActivity.discovery, "DiscoveryEvents");
    }

    public static Subscription getCloudSubscription() {
        return new Subscription(Cloud.getInstance(), "CloudEvents");
    }

    public static Subscription getCloudCameraSubscription() {
        // Uses the registrators producer under its own "CloudCameraEvents" index, so it gets a bus
        // separate from registrator events.
        return new Subscription(MainActivity.settings.registratorsProducer, "CloudCameraEvents");
    }

    /* SEND EVENT IN BACKGROUND HANDLER */

    private class SendEventInBackground extends ShadowResponseHandler {
        private String index; // event bus index

        private Object event; // send event object
        private Object producer; // send event producer object
        private Object tag; // additional event addressable param

        /**
         * Ignores the Response. It looks the bus up under the lock but posts outside it, so
         * subscriber code does not run while the registry is held. If nobody is subscribed to the
         * index, the event is dropped.
         */
        public void process(Response r) {
            OttoBus bus;
            synchronized (eventbus) {
                bus = eventbus.get(index);
            }
            if (bus != null)
                bus.post(event, producer, tag);
        }
    }

    /* calls from the UI thread are moved to a background request
     */

    public void send(Object event, Object producer, String index, Object tag) {
        if (suspended)
            return;

        // A fresh handler per call captures the arguments, so concurrent sends share no state.
        SendEventInBackground work = new SendEventInBackground();
        work.event = event;
        work.producer = producer;
        work.index = index;
        work.tag = tag;

        // Off the main thread the post happens on the caller's thread before send returns. From
        // the main thread it is handed to a background request on SendEventsQueue instead.
        if (!MainActivity.isMainThread()) {
            work.process(null);
        } else {
            Request r = Connection.makeBackgroundRequest("SendEvents");
            r.setQueueName("SendEventsQueue");
            r.addHandler(work);
            r.execute();
        }
    }

    private class SubscribeToEventsInBackground extends ShadowResponseHandler {
        private Object observer;
        private Subscription subscription;

        public void process(Response r) {
            try {
                String index;
                // The child index takes precedence, so a subscription with a child joins only the
                // child bus and receives only events sent with that same child.
                if (subscription.childIndex() == null)
                    index = subscription.rootIndex();
                else
                    index = subscription.childIndex();
                synchronized (eventbus) {
                    OttoBus bus = eventbus.get(index);
                    // The producer is registered only when the bus is first created, and not when
                    // it is the observer itself, so it is attached once per bus.
                    if (bus == null) {
                        bus = new OttoBus(index);
                        eventbus.put(index, bus);
                        Timber.tag("[OttoBus \"" + index + "\"]").d("%s", "register bus for " + observer.getClass().getSimpleName() + "." + observer.hashCode());
                        Object producer = subscription.getProducer();
                        if (producer != null && producer != observer) {
                            bus.register(producer, index);
                        }
                    }
                    // The registration tag is the enumerate params if set, else the child object,
                    // which may be null.
                    bus.register(observer, subscription.getEnumerateParams() != null ? subscription.getEnumerateParams() : subscription.getChildObject());
                    Timber.tag("[OttoBus \"" + index + "\"]").d("%s", "bus subscription counter " + bus.subscriptionsCount() + " subscriber " + observer.getClass().getSimpleName());
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /* calls from the UI thread are moved to a background request
     */

    public void subscribe(Object observer, Subscription subscription) {
        SubscribeToEventsInBackground work = new SubscribeToEventsInBackground();
        work.observer = observer;
        work.subscription = subscription;

        if (!MainActivity.isMainThread()) {
            work.process(null);
        } else {
            // Subscribe and unsubscribe share ProduceEventsQueue, which is separate from the queue
            // used for sending.
            Request r = Connection.makeBackgroundRequest("ProduceEvents");
            r.setQueueName("ProduceEventsQueue");
            r.addHandler(work);
            r.execute();
        }

    }

    private class UnsubscribeFromEventsInBackground extends ShadowResponseHandler {
        private Object observer;
        private Subscription subscription;

        public void process(Response r) {
            try {
                String index;
                if (subscription.childIndex() == null)
                    index = subscription.rootIndex();
                else
                    index = subscription.childIndex();
                synchronized (eventbus) {
                    OttoBus bus = eventbus.get(index);
                    // A null observer or an index with no bus is ignored.
                    if (bus != null && observer != null) {
                        bus.unregister(observer);
                        Timber.tag("[OttoBus \"" + index + "\"]").d("%s", "bus subscription counter " + bus.subscriptionsCount() + " subscriber " + observer.getClass().getSimpleName());
                        // Dropping the empty bus means a later subscribe creates a fresh one and
                        // registers the producer again.
                        if (bus.subscriptionsCount() == 0) {
                            Timber.tag("[OttoBus \"" + index + "\"]").d("%s", "unregister bus for " + observer.getClass().getSimpleName() + "." + observer.hashCode());
                            eventbus.remove(index);
                        }
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /* calls from the UI thread are moved to a background request
     */

    public void unsubscribe(Object observer, Subscription subscription) {
        UnsubscribeFromEventsInBackground work = new UnsubscribeFromEventsInBackground();
        work.observer = observer;
        work.subscription = subscription;

        if (!MainActivity.isMainThread()) {
            work.process(null);
        } else {
            Request r = Connection.makeBackgroundRequest("ProduceEvents");
            r.setQueueName("ProduceEventsQueue");
            r.addHandler(work);
            r.execute();
        }
    }

    /**
     * Only flips the flag. Events sent while suspended are discarded, not buffered.
     */
    public void suspend() {
        if (suspended) return;
        suspended = true;
    }

    public void resume() {
        if (!suspended) return;
        suspended = false;
    }

    /**
     * Moves a bus to its new key when a Subscription's child changes, and nothing happens if no
     * bus exists under oldIndex. A bus already under newIndex is replaced, since HashMap.put
     * overwrites.
     */
    public void updateSubscriptionIndex(String oldIndex, String newIndex){
        synchronized (eventbus) {
            OttoBus bus = eventbus.remove(oldIndex);
            if(bus != null){
                eventbus.put(newIndex, bus);
            }
        }
    }
}
