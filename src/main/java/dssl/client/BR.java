/*
 * Integer ids for binding properties; DataBinderMapperImpl maps 0 and 1 back to these names.
 */
package dssl.client;

public class BR {
  public static final int _all = 0;

  public static final int product = 1;
}
