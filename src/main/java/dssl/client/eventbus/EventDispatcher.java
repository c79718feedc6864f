package dssl.client.eventbus;

/**
 * Handed to a {@link Produce} method: delivers events to the subscriber it produces for.
 */
public interface EventDispatcher {

    /**
     * A null event is ignored. Once the subscriber has unregistered, every event is ignored.
     */
    void dispatch(Object event);

}
