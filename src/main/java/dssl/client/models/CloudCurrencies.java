/*
 * Holds the currency list last received from the cloud, plus fixed tables of symbols and Russian
 * names keyed by currency code. consumeCurrenciesJson parses a JSON object keyed by currency id
 * and swaps in the whole map under a lock. getCurrencies hands out a copy under the same lock, so
 * readers never see a half-built map.
 */
package dssl.client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CloudCurrencies {

    private static Map<String, String> currencySymbols = new HashMap<String, String>() {{
        put("RUB", "P");
        put("UAH", "₴");
        put("EUR", "€");
        put("USD", "$");
        put("GBP", "£");
    }};

    private static Map<String, String> currencyDescriptionsTrRu = new HashMap<String, String>() {{
        put("RUB", "Российский рубль");
        put("UAH", "Украинская гривна");
        put("EUR", "Евро");
        put("USD", "Доллар США");
        put("GBP", "Фунт стерлингов");
    }};

    /**
     * Gson target for one currency entry; its keys match the JSON names.
     */
    public class CloudCurrency {

        @SerializedName("name")
        public String name;

        @SerializedName("exchange_rate")
        public float exchange_rate;

        @SerializedName("min_payment")
        public long min_payment;
    }

    private static final Object currenciesLock = new Object();
    /**
     * Stays null until the first non-null JSON is consumed, which lets callers tell "never loaded"
     * apart from "loaded but empty".
     */
    private static Map<String, CloudCurrency> currencies = null;
    public static void consumeCurrenciesJson(JSONObject currenciesJson) {

        // A null argument keeps whatever map was stored before.
        if (currenciesJson == null)
            return;

        Map<String, CloudCurrency> parsedCurrencies = new HashMap<>();

        // Iterate over Object (i.e. "{ { ... }, { ... }, ... }")
        Iterator<String> it = currenciesJson.keys();

        while(it.hasNext()) {

            String currencyId = it.next();

            try {

                JSONObject currencyJson = currenciesJson.getJSONObject(currencyId);

                CloudCurrency currency = new Gson().fromJson(currencyJson.toString(), CloudCurrency.class);

                // Add entry in the map
                parsedCurrencies.put(currencyId, currency);
            } catch (JSONException e) {

                Timber.d("consumeCurrenciesJson", "Error at parsing currencies from json response from Cloud");

                // Any bad entry discards the entries parsed so far, so the stored map becomes
                // empty rather than partial.
                parsedCurrencies = new HashMap<>();
                break;
            } catch (Exception e) {

                Timber.d("consumeCurrenciesJson", "Unexpected error at parsing currencies from json response from Cloud");

                parsedCurrencies = new HashMap<>();
                break;
            }
        }

        synchronized (currenciesLock) {
            currencies = parsedCurrencies;
        }
    }
    /**
     * Returns null before any load, otherwise a new map; the CloudCurrency objects inside it are
     * shared with the stored map, not copied.
     */
    public static Map<String, CloudCurrency> getCurrencies() {

        Map<String, CloudCurrency> retCurrencies = null;

        synchronized (currenciesLock) {
            if (currencies != null) {
                retCurrencies = new HashMap<>();
                retCurrencies.putAll(currencies);
            }
        }

        return retCurrencies;
    }

    /**
     * Returns null for a code that is absent from the table.
     */
    public static String getCurrencySymbol(String currencyID) {
        return currencySymbols.get(currencyID);
    }

    public static String getCurrencyRuTranslation(String currencyID) {
        return currencyDescriptionsTrRu.get(currencyID);
    }
}
