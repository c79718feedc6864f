/*
 * Reads the connection part of a device health JSON object into a three-way state plus detail and
 * value strings. An instance made with the no-argument constructor stays UNKNOWN with empty
 * strings.
 */
package dssl.client.restful;

import org.json.JSONObject;

public class DeviceHealth {

    private static final String ATTRIBUTE_HEALTH_RED = "ih_red";
    private static final String ATTRIBUTE_HEALTH_DETAIL = "ih_detail";
    private static final String ATTRIBUTE_HEALTH_VALUE = "ih_value";

    private static final String ATTRIBUTE_CONNECTION_HEALTH = "Connection";

    public static enum HealthConnectionState {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED
    }

    public HealthConnectionState health_connection_state = HealthConnectionState.UNKNOWN;
    public String health_connection_detail = "";
    public String health_connection_value = "";

    public DeviceHealth() {}

    public DeviceHealth(JSONObject data) {
        health_connection_state = HealthConnectionState.UNKNOWN;
        // Without a "Connection" object, the state stays UNKNOWN and both strings stay empty.
        JSONObject object = data.optJSONObject(ATTRIBUTE_CONNECTION_HEALTH);
        if (object != null) {
            health_connection_detail = object.optString(ATTRIBUTE_HEALTH_DETAIL);
            health_connection_value = object.optString(ATTRIBUTE_HEALTH_VALUE);
            int ih_red = object.optInt(ATTRIBUTE_HEALTH_RED);

            // Any nonzero ih_red means DISCONNECTED. optInt yields 0 when the key is absent or not
            // numeric, so a Connection object that lacks it counts as CONNECTED.
            health_connection_state = ih_red==0
                ? HealthConnectionState.CONNECTED
                : HealthConnectionState.DISCONNECTED;
        }
    }

}
