/*
 * Keeps the tariff list and disclaimer texts last received from the cloud. consumeTariffsJson
 * reads the "tariffs" and "disclaimers" arrays, parses each tariff with Gson and sorts the tariffs
 * by price per day. It then publishes each array under its own lock. The getters return clones or
 * search under that lock, and until a load succeeds they return null or false.
 */
package dssl.client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudTariffs {

    /**
     * Gson target for one tariff; playback_secs groups the second counts for live, archive and
     * export.
     */
    public class Tariff {

        // JSON Tariff Model

        @SerializedName("id")
        public long   id;

        @SerializedName("title")
        public String title;

        @SerializedName("type")
        public String type;

        @SerializedName("price")
        public double price;

        @SerializedName("bitrate_mb")
        public float  bitrate_mb;

        @SerializedName("repeater_bitrate_mb")
        public float  repeater_bitrate_mb;

        @SerializedName("archive_depth_days")
        public long   archive_depth_days;

        @SerializedName("actual")
        public boolean actual;

        public class PlaybackSecsInfo {

            @SerializedName("live")
            public int live;
            @SerializedName("archive")
            public int archive;
            @SerializedName("export")
            public int export;
        }

        @SerializedName("playback_secs")
        PlaybackSecsInfo playback_secs;

        @SerializedName("hw_merge_enabled")
        public boolean hw_merge_enabled;
    }

    private static final Object tariffsLock = new Object();
    /**
     * Null until a "tariffs" array is read; an empty array still counts as available.
     */
    private static Tariff[] tariffs = null;

    private static final Object disclaimersLock = new Object();
    private static String[] disclaimers = null;

    public static void consumeTariffsJson(JSONObject jsonObject) {

        if (jsonObject == null)
            return;

        JSONArray tariffsJson = null;
        JSONArray disclaimerJson = null;

        // If "tariffs" is missing, the exception skips the disclaimer read too, and the method
        // returns with nothing changed. If only "disclaimers" is missing, the tariffs are still
        // stored and the old disclaimers are kept.
        try {

            tariffsJson    = jsonObject.getJSONArray("tariffs");
            disclaimerJson = jsonObject.getJSONArray("disclaimers");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (tariffsJson == null)
            return;

        Tariff[] tariffsBuf = new Tariff[tariffsJson.length()];
        // Counts stored tariffs only, so an entry whose getJSONObject fails leaves no gap, and the
        // copy below trims the unused tail.
        int tariffsCount = 0;

        for (int i = 0; i < tariffsJson.length(); ++i) {

            try {

                JSONObject tariffJson = tariffsJson.getJSONObject(i);

                // A failed entry is skipped.
                tariffsBuf[tariffsCount++] = new Gson().fromJson(tariffJson.toString(), Tariff.class);

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        tariffsBuf = Arrays.copyOf(tariffsBuf, tariffsCount);

        // Sort by price per day; a zero archive depth counts as one month
        Arrays.sort(tariffsBuf, new Comparator<Tariff>() {
            @Override
            public int compare(Tariff tariffA, Tariff tariffB) {
                // Example: price 300 with 30 days gives 10 per day, while price 200 with depth 0
                // in a 31-day month gives about 6.45, so that tariff sorts first. Equal rates
                // compare as 0.
                long fullTimeA = tariffA.archive_depth_days == 0 ? Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) : tariffA.archive_depth_days;
                long fullTimeB = tariffB.archive_depth_days == 0 ? Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) : tariffB.archive_depth_days;
                double pricePerDayA = tariffA.price/fullTimeA;
                double pricePerDayB = tariffB.price/fullTimeB;
                return Double.compare(pricePerDayA, pricePerDayB);
            }
        });

        synchronized (tariffsLock) {
            tariffs = tariffsBuf;
        }

        if (disclaimerJson == null)
            return;

        String[] disclaimersBuf = new String[disclaimerJson.length()];

        for (int i = 0; i < disclaimerJson.length(); ++i) {

            try {
                // An element that cannot be read as a string stays null in the array.
                disclaimersBuf[i] = disclaimerJson.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        synchronized (disclaimersLock) {
            disclaimers = disclaimersBuf;
        }
    }

    public static Tariff[] getTariffs() {

        Tariff[] retTariffs = null;

        synchronized (tariffsLock) {
            if (tariffs != null)
                retTariffs = tariffs.clone();
        }

        return retTariffs;
    }

    public static String[] getDisclaimers() {

        String[] retDisclaimers = null;

        synchronized (disclaimersLock) {
            if (disclaimers != null)
                retDisclaimers = disclaimers.clone();
        }

        return retDisclaimers;
    }

    public static boolean areTariffsAvailable() {
        boolean isAvailable = false;

        synchronized (tariffsLock) {
            if (tariffs != null)
                isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * Searches the stored list under the lock and returns the first tariff with a matching id, or
     * null if there is none or nothing is loaded.
     */
    public static Tariff getTariff(long id) {

        synchronized (tariffsLock) {

            if (tariffs != null)
                for (Tariff tariff : tariffs) {
                    if (tariff.id == id)
                        return tariff;
                }
        }

        return null;
    }

    /**
     * Does the same lookup over a caller-supplied array, such as one from getTariffs, without
     * locking.
     */
    public static Tariff getTariff(long id, Tariff[] tariffs) {

        if (tariffs != null)
            for (Tariff tariff : tariffs)
                if (tariff.id == id)
                    return tariff;

        return null;
    }
}
