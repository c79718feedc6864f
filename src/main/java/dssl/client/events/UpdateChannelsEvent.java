package dssl.client.events;

public class UpdateChannelsEvent {
    // fire event when Update Channels Action received
    public UpdateChannelsEvent() {
    }
}
