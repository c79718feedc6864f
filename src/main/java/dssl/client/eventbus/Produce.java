package dssl.client.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that answers a newly registered subscriber with the current state. Its return
 * type is the event type it produces; a non-null result is delivered tagged
 * {@link Subscribe.Tags#Produced}. An {@link EventDispatcher} parameter receives a dispatcher that
 * delivers further events to that subscriber, at once or later; any other parameter receives the
 * subscriber's registration filter when it is of that type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Produce {
}
