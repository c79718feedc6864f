// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry
// serves here. There is no config service, so nothing is ever fetched: fetch() and activate()
// change nothing and getString answers the in-app default set for a key, else the empty default
// that the library gives an unknown key.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The settings only pace fetches, and nothing is fetched. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    public void fetch() {
    }

    public void activate() {
    }

    /** Replaces the in-app defaults, which answer while nothing is fetched. */
    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = new HashMap<>(defaults);
    }

    public String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
