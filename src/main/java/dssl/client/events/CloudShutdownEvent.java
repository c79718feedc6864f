/*
 * Carries a Server.Channels value with the event, and the no-argument constructor leaves it null,
 * so receivers may get null.
 */
package dssl.client.events;

import dssl.client.restful.Server;

public class CloudShutdownEvent {

    public Server.Channels channels;

    public CloudShutdownEvent() {
        channels = null;
    }

    public CloudShutdownEvent(final Server.Channels channels) {
        this.channels = channels;
    }
}
