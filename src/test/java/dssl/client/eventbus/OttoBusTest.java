/*
 * Checks OttoBus delivery rules with plain subscriber classes. Tags on Subscribe limit which posts
 * a handler receives, and a handler's parameter type limits which event types reach it. A named
 * EventFilter can drop events. Produce methods feed subscribers that register later, either by
 * returning a value or through an EventDispatcher that also receives the subscriber's params.
 */
package dssl.client.eventbus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class OttoBusTest {

    /**
     * One subscriber with handlers of each kind. Each handler records what it received, so a test
     * can read which handlers saw which post.
     */
    public static class Tagged {
        final List<String> complete = new ArrayList<>();
        final List<String> failedOrDisabled = new ArrayList<>();
        final List<String> any = new ArrayList<>();
        final List<String> changed = new ArrayList<>();
        String last = null;

        @Subscribe(tagged = Subscribe.Tags.Complete)
        public void onComplete(String event) { complete.add(event); }

        /**
         * A handler listing two tags receives posts carrying either one, as the Disable post b
         * shows.
         */
        @Subscribe(tagged = {Subscribe.Tags.Failed, Subscribe.Tags.Disable})
        public void onFailed(String event) { failedOrDisabled.add(event); }

        /**
         * With no tag given, this handler receives the String posts of every tag used here, but
         * not the Integer.
         */
        @Subscribe
        public void onAny(String event) { any.add(event); }

        /**
         * The filter keeps its own state in last and passes an event only when its text differs
         * from the previous one seen. For x, x, y it answers true, false, true.
         */
        @EventFilter
        public boolean wasChanged(CharSequence event) {
            boolean changed = !event.toString().equals(last);
            last = event.toString();
            return changed;
        }

        @Subscribe(filter = "wasChanged")
        public void onChanged(CharSequence event) { changed.add(event.toString()); }
    }

    @Test
    public void taggedEventReachesOnlySubscribersOfThatTagAndType() {
        OttoBus bus = new OttoBus("test");
        Tagged subscriber = new Tagged();
        bus.register(subscriber, null);

        bus.post("a", null, Subscribe.Tags.Complete);
        bus.post("b", null, Subscribe.Tags.Disable);
        bus.post("c", null, Subscribe.Tags.Update);
        // The Integer posted with Complete reaches none of the String handlers, so complete still
        // holds only a.
        bus.post(42, null, Subscribe.Tags.Complete);

        assertEquals(Collections.singletonList("a"), subscriber.complete);
        assertEquals(Collections.singletonList("b"), subscriber.failedOrDisabled);
        assertEquals(Arrays.asList("a", "b", "c"), subscriber.any);
    }

    @Test
    public void eventFilterDropsEventsItRejects() {
        OttoBus bus = new OttoBus("test");
        Tagged subscriber = new Tagged();
        bus.register(subscriber, null);

        bus.post("x", null, Subscribe.Tags.Update);
        bus.post("x", null, Subscribe.Tags.Update);
        bus.post("y", null, Subscribe.Tags.Update);

        assertEquals(Arrays.asList("x", "y"), subscriber.changed);
    }

    public static class Params {
        final int count;
        Params(int count) { this.count = count; }
    }

    public static class Producer {
        EventDispatcher kept;

        @Produce
        public String current() { return "state"; }

        /**
         * This producer takes the EventDispatcher and the registering subscriber's params and
         * dispatches the values itself, from 0 to count minus one. Its null return adds nothing to
         * what the subscriber receives.
         */
        @Produce
        public Integer enumerate(EventDispatcher dispatcher, Params params) {
            kept = dispatcher;
            for (int i = 0; i < params.count; i++)
                dispatcher.dispatch(i);
            return null;
        }
    }

    public static class Late {
        final List<Object> produced = new ArrayList<>();
        final List<Object> updated = new ArrayList<>();

        @Subscribe(tagged = Subscribe.Tags.Produced)
        public void onProduced(Object event) { produced.add(event); }

        @Subscribe(tagged = Subscribe.Tags.Update)
        public void onUpdate(Object event) { updated.add(event); }
    }

    @Test
    public void producerFeedsLateSubscriberWithItsParams() {
        OttoBus bus = new OttoBus("test");
        Producer producer = new Producer();
        bus.register(producer, "test");
        assertEquals(0, bus.subscriptionsCount());

        Late late = new Late();
        // Registering Late with Params(2) runs both producers for it. current gives state, and
        // enumerate dispatches 0 and 1, all tagged Produced, so produced holds three events and
        // the Update handler none.
        bus.register(late, new Params(2));

        assertEquals(3, late.produced.size());
        assertEquals(true, late.produced.containsAll(Arrays.asList("state", 0, 1)));
        assertEquals(Collections.emptyList(), late.updated);
        assertEquals(1, bus.subscriptionsCount());

        // a subscriber that left hears nothing more, and the producer alone keeps no subscription
        bus.unregister(late);
        producer.kept.dispatch(5);
        assertEquals(3, late.produced.size());
        assertEquals(0, bus.subscriptionsCount());
    }
}
