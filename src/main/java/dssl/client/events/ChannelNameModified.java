/*
 * An empty event with no data, so its type alone carries the notification.
 */
package dssl.client.events;

public class ChannelNameModified {
    public ChannelNameModified() {
    }
}
