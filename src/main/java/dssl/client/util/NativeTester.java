/*
 * Declares three boolean queries implemented natively. They need their native library loaded
 * before any call.
 */
package dssl.client.util;

public class NativeTester {

  public native boolean isIntel();
  public native boolean isStatic();
  public native boolean isNeon();

}
