/*
 * Marker annotation for methods. SOURCE retention discards it at compile time, so it has no
 * runtime effect.
 */
package dssl.client.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface CalledFromNative {
}
