/*
 * Exposes several static lookups used by the cloud channel screens as instance methods: the
 * channel from global settings, coordinate formatting, the cloud subscription and currency text.
 * Since the class and its methods are not final, a subclass can override any of these lookups.
 */
package dssl.client.screens.cloudchannel;

import android.location.Location;

import dssl.client.MainActivity;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudCurrencies;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.util.BasicDoorway;

public class CloudDataLayerDoorway extends BasicDoorway {

    public Channel getChannel( ChannelId channelId){
        return MainActivity.settings.getChannel(channelId);
    }

    /**
     * Location.convert formats degrees as text; with Location.FORMAT_MINUTES, 55.5 becomes
     * "55:30". It throws IllegalArgumentException for an unknown outputType or a coordinate
     * outside -180 to 180.
     */
    public String convert(double coordinate, int outputType) {
        return Location.convert(coordinate, outputType);
    }

    public Subscription getCloudSubscription() {
        return SubscriptionWindow.getCloudSubscription();
    }

    public String getCurrencyRuTranslation(String code) {
        return CloudCurrencies.getCurrencyRuTranslation(code);
    }

    public String getCurrencySymbol(String code) { return CloudCurrencies.getCurrencySymbol(code); }
}
