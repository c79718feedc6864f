// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry
// serves here. There is no config service, so nothing is ever fetched: fetch() and activate()
// change nothing and getString answers the empty default that the library gives an unknown key.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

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

    public String getString(String key) {
        return "";
    }
}
