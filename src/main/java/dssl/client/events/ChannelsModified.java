package dssl.client.events;

/**
 * Marker event with no payload; listeners re-read the channel list.
 */
public class ChannelsModified {
    /*
    event fire when Server Channels List updated
     */
    public ChannelsModified() {
    }
}
