/*
 * Holds server health figures read from a JSON object: day counts per disk group, integer values
 * for server, database, disks and network, camera counts, automation, CPU load and uptime. Every
 * field starts at -1, meaning the value cannot be determined. The JSON constructor overwrites each
 * field from its key, or sets -1 again when the key is missing or cannot be converted.
 * createUnknownHealth returns an instance from the private constructor, so all figures stay -1.
 */
package dssl.client.restful;

import org.json.JSONObject;

public class Health {

    private static final String ATTRIBUTE_HEALTH_SCRIPTS = "automation";

    private static final String ATTRIBUTE_HEALTH_CAMERAS_ONLINE = "channels_online";
    private static final String ATTRIBUTE_HEALTH_CAMERAS_ENABLED = "channels_total";

    private static final String ATTRIBUTE_HEALTH_ARCHIVE_MAIN_DAYS = "disks_stat_main_days";
    private static final String ATTRIBUTE_HEALTH_ARCHIVE_SUBS_DAYS = "disks_stat_subs_days";
    private static final String ATTRIBUTE_HEALTH_ARCHIVE_PRIV_DAYS = "disks_stat_priv_days";

    private static final String ATTRIBUTE_HEALTH_SERVER = "server";
    private static final String ATTRIBUTE_HEALTH_DATABASE = "database";
    private static final String ATTRIBUTE_HEALTH_DISKS = "disks";
    private static final String ATTRIBUTE_HEALTH_NETWORK = "network";
    private static final String ATTRIBUTE_HEALTH_UPTIME = "uptime";

    private static final String ATTRIBUTE_HEALTH_CPU = "cpu_load";

    /**
     * Used as the default for every field and every opt lookup, so callers test for -1 rather than
     * for a missing key. A -1 actually present in the JSON looks the same as an absent value.
     */
    private static final int VALUE_CANNOT_BE_DETERMINED = -1;

    /**
     * The int -1 widens to -1.0 for the double fields and to -1L for uptime.
     */
    public double disks_stat_main_days = VALUE_CANNOT_BE_DETERMINED;
    public double disks_stat_priv_days = VALUE_CANNOT_BE_DETERMINED;
    public double disks_stat_subs_days = VALUE_CANNOT_BE_DETERMINED;

    public int server = VALUE_CANNOT_BE_DETERMINED;
    public int database = VALUE_CANNOT_BE_DETERMINED;
    public int disks = VALUE_CANNOT_BE_DETERMINED;
    public int network = VALUE_CANNOT_BE_DETERMINED;
    public int cameras_enabled = VALUE_CANNOT_BE_DETERMINED;
    public int cameras_online = VALUE_CANNOT_BE_DETERMINED;
    public int scripts = VALUE_CANNOT_BE_DETERMINED;

    public double cpu = VALUE_CANNOT_BE_DETERMINED;
    public long uptime = VALUE_CANNOT_BE_DETERMINED;

    public boolean access_denied = false;

    private Health() {}

    /**
     * data must not be null. A key holding the wrong type, such as a non-numeric string, falls
     * back to -1 instead of throwing.
     */
    public Health(JSONObject data) {
        disks_stat_main_days = data.optDouble(ATTRIBUTE_HEALTH_ARCHIVE_MAIN_DAYS, VALUE_CANNOT_BE_DETERMINED);
        disks_stat_priv_days = data.optDouble(ATTRIBUTE_HEALTH_ARCHIVE_PRIV_DAYS, VALUE_CANNOT_BE_DETERMINED);
        disks_stat_subs_days = data.optDouble(ATTRIBUTE_HEALTH_ARCHIVE_SUBS_DAYS, VALUE_CANNOT_BE_DETERMINED);

        server = data.optInt(ATTRIBUTE_HEALTH_SERVER, VALUE_CANNOT_BE_DETERMINED);
        database = data.optInt(ATTRIBUTE_HEALTH_DATABASE, VALUE_CANNOT_BE_DETERMINED);
        disks = data.optInt(ATTRIBUTE_HEALTH_DISKS, VALUE_CANNOT_BE_DETERMINED);
        network = data.optInt(ATTRIBUTE_HEALTH_NETWORK, VALUE_CANNOT_BE_DETERMINED);
        cameras_enabled = data.optInt(ATTRIBUTE_HEALTH_CAMERAS_ENABLED, VALUE_CANNOT_BE_DETERMINED);
        cameras_online = data.optInt(ATTRIBUTE_HEALTH_CAMERAS_ONLINE, VALUE_CANNOT_BE_DETERMINED);
        scripts = data.optInt(ATTRIBUTE_HEALTH_SCRIPTS, VALUE_CANNOT_BE_DETERMINED);

        cpu = data.optDouble(ATTRIBUTE_HEALTH_CPU, VALUE_CANNOT_BE_DETERMINED);
        uptime = data.optLong(ATTRIBUTE_HEALTH_UPTIME, VALUE_CANNOT_BE_DETERMINED);
    }

    public static Health createUnknownHealth() {
        return new Health();
    }
}
