/*
 * Groups the filter flags for channel enumeration in the nested Params class. By default no
 * channel id is fixed, and of the optional sources only CCM servers are allowed.
 */
package dssl.client.events;

import dssl.client.restful.ChannelId;

public class EnumerateChannels {
    // filter parameters for channel enumeration
    public static class Params {
        public ChannelId channelId = null;
        public boolean allowFromDisabledServers = false;
        public boolean allowFromOfflineServers = false;
        public boolean allowFromCcmServers = true;
        public boolean allowZombieChannels = false;
        public boolean allowRemoteChannels = false;
    }
}
