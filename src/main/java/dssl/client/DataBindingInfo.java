/*
 * An empty class with no fields or methods in this package.
 */
package dssl.client;

public class DataBindingInfo {
}
