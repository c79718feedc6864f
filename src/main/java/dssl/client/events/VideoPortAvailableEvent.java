/*
 * Carries a Server reference as its only payload.
 */
package dssl.client.events;

import dssl.client.restful.Server;

public class VideoPortAvailableEvent {

    public Server server;

    public VideoPortAvailableEvent(Server s) {
        server = s;
    }
}
