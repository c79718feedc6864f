/*
 * Opens the tariff change for a channel: on tablets the channel setup screen opened on its tariff
 * change section, on phones the standalone tariff change screen, either one shown through
 * MainActivity.setCurrentScreen.
 */
package dssl.client.myservices;

import dssl.client.MainActivity;
import dssl.client.restful.ChannelId;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.ScreenChannelSetup;
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange;

public class MyServicesRouter implements MyServicesContracts.IRouter {

    @Override
    public void openTariffControlForChannel(ChannelId channelId) {
        // Relies on MainActivity.context being the MainActivity instance for the cast below.
        Screen screen = MainActivity.isTablet() ?
                ScreenChannelSetup.newInstance(channelId, ScreenChannelSetup.ChannelSettingsScreens.TARIFF_CHANGE):
                ScreenChannelTariffChange.newInstance(channelId);
        ((MainActivity)MainActivity.context).setCurrentScreen(screen, false);
    }
}
