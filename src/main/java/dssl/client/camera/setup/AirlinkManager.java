/*
 * Declares native entry points whose bodies live in the two libraries loaded by the static block.
 * The three-argument startAirlink fills in an empty key and WiFiUtils.BROADCAST as the target
 * address, then delegates to the five-argument native overload.
 */
package dssl.client.camera.setup;

import dssl.client.util.WiFiUtils;

import java.io.Serializable;

public class AirlinkManager implements Serializable {

    public int startAirlink(String ssid, String pwd, byte timeout) {
        // empty key is used
        return startAirlink(ssid, pwd, new char[0], WiFiUtils.BROADCAST, timeout);
    }

    public native boolean isSupported();

    public native int initAirlink();

    public native int startAirlink(String ssid, String pwd, char[] key, String ip, byte timeout);

    public native int stopAirlink();

    static {
        // Both libraries load when the class is first initialised, so if either is missing, class
        // initialisation fails and no method here can be called.
        System.loadLibrary("SmartConnection");
        System.loadLibrary("airlink");
    }
}
