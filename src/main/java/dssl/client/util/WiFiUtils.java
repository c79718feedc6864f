package dssl.client.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import dssl.client.MainActivity;
import dssl.client.network.wifi.ProtocolType;
import dssl.client.network.wifi.SecurityType;
import dssl.client.network.wifi.SecurityTypeKt;

import java.util.List;

/**
 * Wi-Fi facts for the Airlink camera setup.
 */
public class WiFiUtils {

    /**
     * The limited broadcast address, reaching every host on the local network segment.
     */
    public static final String BROADCAST = "255.255.255.255";

    // authentication modes as the Airlink setup numbers them
    private static final byte AuthModeOpen = 0;
    private static final byte AuthModeShared = 1;
    private static final byte AuthModeWPAPSK = 4;
    private static final byte AuthModeWPA2PSK = 7;
    private static final byte AuthModeWPA1PSKWPA2PSK = 9;
    public static final byte AuthModeUndefined = 10;

    /**
     * The authentication mode of the network with this SSID among the last scan results; undefined
     * when the network is not found or its security is not a personal one.
     */
    public static byte getAuthTypeBySsid(String ssid) {
        try {
            WifiManager manager = (WifiManager) MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Reads the results of the last scan; no new scan is started here.
            List<ScanResult> results = manager.getScanResults();
            for (ScanResult result : results) {
                // The first exact, case-sensitive SSID match decides; ssid must not be null.
                if (ssid.equals(result.SSID))
                    return getAuthType(SecurityTypeKt.getSecurityType(result));
            }
        } catch (SecurityException e) {
            // scan results need the location permission
        }
        // Also the result when scan access is denied or no network matches.
        return AuthModeUndefined;
    }

    private static byte getAuthType(SecurityType securityType) {
        if (securityType == SecurityType.None.INSTANCE)
            return AuthModeOpen;
        if (securityType == SecurityType.WEP.INSTANCE)
            return AuthModeShared;
        // Any security type other than none, WEP or PSK maps to undefined.
        if (!(securityType instanceof SecurityType.PSK))
            return AuthModeUndefined;

        boolean wpa = false;
        boolean wpa2 = false;
        // A PSK network may list both WPA and WPA2; together they map to the mixed mode.
        for (ProtocolType protocol : ((SecurityType.PSK) securityType).getProtocolTypes()) {
            wpa |= protocol instanceof ProtocolType.WPA;
            wpa2 |= protocol instanceof ProtocolType.WPA2;
        }
        if (wpa && wpa2)
            return AuthModeWPA1PSKWPA2PSK;
        if (wpa2)
            return AuthModeWPA2PSK;
        // A PSK network listing neither protocol is undefined.
        return wpa ? AuthModeWPAPSK : AuthModeUndefined;
    }
}
