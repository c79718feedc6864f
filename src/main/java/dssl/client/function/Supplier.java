/*
 * Functional interface whose single method yields a value of type T on demand.
 */
package dssl.client.function;

@FunctionalInterface
public interface Supplier<T> {
    T get();
}
