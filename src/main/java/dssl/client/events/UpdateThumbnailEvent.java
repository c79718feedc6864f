package dssl.client.events;

public class UpdateThumbnailEvent {
    // fire even when Request To Update Some Preview Thumbnail Request finished
    public boolean requestWillBeIgnored = true;

    public UpdateThumbnailEvent() {

    }
}
