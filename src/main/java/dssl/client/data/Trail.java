/*
 * Holds an alternate address, SDK port, RTSP port and priority, parsed by Gson from the JSON keys
 * on its fields. The has methods report which of these were set.
 */
package dssl.client.data;

import com.google.gson.annotations.SerializedName;

public class Trail {
    @SerializedName("alt_ip_address")
    private String address;

    @SerializedName("alt_sdk_port")
    private int sdkPort;

    @SerializedName("alt_rtsp_port")
    private int videoPort;

    @SerializedName("priority")
    private Short priority;

    public boolean hasAddress() {
        return address != null;
    }

    public boolean hasSdkPort() {
        // Ports use 0 to mean missing, so a port sent as 0 in the JSON reads as not set.
        return sdkPort != 0;
    }

    public boolean hasVideoPort() {
        return videoPort != 0;
    }

    public boolean hasPriority() {
        return priority != null;
    }

    public String getAddress() {
        return address;
    }

    public int getSdkPort() {
        return sdkPort;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public short getPriority() {
        // When no priority is set, 0xFF is returned, which is 255 as a short.
        return hasPriority() ? priority : 0xFF;
    }
}
