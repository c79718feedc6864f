/*
 * Gives the navigation drawer read access to app-wide data: counts and the cloud-page flag from
 * the static MainActivity.settings, with fallbacks while it is null, and an alarm flag from
 * default shared preferences.
 */
package dssl.client.navigationbar;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dssl.client.MainActivity;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.util.BasicDoorway;

public class TrassirNavigationDataLayerDoorway extends BasicDoorway {

    public Subscription getCloudSubscription() {
        return SubscriptionWindow.getCloudSubscription();
    }

    public int getOverallNumberOfChannels() {
        if(MainActivity.settings != null) {
            return MainActivity.settings.getLiveNumberOfChannels();
        }
        // Zero makes the presenter show an empty counter for this item.
        return 0;
    }

    public int getTemplateCount() {
        if (MainActivity.settings != null) {
            return MainActivity.settings.getTemplateCount();
        }
        return 0;
    }

    public boolean getCloudEnabledSetting() {
        if (MainActivity.settings != null && MainActivity.settings.app != null) {
            return MainActivity.settings.app.show_cloud_web_page;
        }
        // Defaults to true, so the cloud menu item stays visible until settings are loaded.
        return true;
    }

    public boolean hasReceivedAlarmAtOnce() {
        // Stays false until something stores the key, and the presenter hides the alarms menu item
        // until then.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        return sp.getBoolean("hasReceivedAlarmOnce", false);
    }
}
