package dssl.client.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of one parameter as a subscriber: it receives posted events that are instances of
 * its parameter type. With tags listed, only events posted with one of those tags reach it; with
 * none, every tag does. A filter names an {@link EventFilter} method of the same object that must
 * return true for the event to be delivered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    Tags[] tagged() default {};

    /**
     * Resolved by name against the object's EventFilter methods. A name matching none leaves the
     * subscriber unfiltered, and no error is raised.
     */
    String filter() default "";

    enum Tags {
        Create,
        Update,
        Delete,
        Enable,
        Disable,
        Requested,
        Running,
        Processed,
        /**
         * Carried by producer answers. A subscriber that lists tags must include this one to
         * receive them.
         */
        Produced,
        Restarting,
        Complete,
        Finish,
        Failed
    }
}
