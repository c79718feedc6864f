/*
 * Device-type setting with AUTO, TABLET and PHONE. Parsing ignores case, and null or unknown text
 * falls back to AUTO.
 */
package dssl.client.util;

public enum DeviceBehavior {
  AUTO,
  TABLET,
  PHONE;

  public static DeviceBehavior getBehaviorFromString(String behavior) {
    for (DeviceBehavior deviceBehavior : DeviceBehavior.values()) {
      if( deviceBehavior.name().equalsIgnoreCase(behavior ) ) {
        return deviceBehavior;
      }
    }

    return DeviceBehavior.AUTO;  // Default value for device type
  }
}
