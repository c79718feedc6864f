/*
 * Carries a server and its availability state, optionally with the Response that produced it. The
 * state is read from the server at construction unless it is passed in.
 */
package dssl.client.events;

import dssl.client.network.Response;
import dssl.client.restful.Server;

public class SessionAvailableEvent {

    public Response response;
    public Server server;
    public Server.AvailabilityState serverAvailabilityState;

    /**
     * Expects r.server to be non-null, because its availability is read immediately.
     */
    public SessionAvailableEvent(Response r) {
        response = r;
        server = r.server;
        serverAvailabilityState = server.getCurrentAvailability();
    }

    /**
     * The response field stays null with this constructor.
     */
    public SessionAvailableEvent(Server s) {
        server = s;
        serverAvailabilityState = s.getCurrentAvailability();
    }

    public SessionAvailableEvent(Server s, Server.AvailabilityState a) {
        server = s;
        serverAvailabilityState = a;
    }
}
