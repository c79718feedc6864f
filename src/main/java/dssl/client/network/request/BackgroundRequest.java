package dssl.client.network.request;

import dssl.client.network.Response;

/**
 * A request that does no network I/O: the executor runs its handlers on a background thread, and
 * their process step is the work.
 */
public class BackgroundRequest extends Request {

    public BackgroundRequest() {
        // No server is bound, and receive leaves the response as it is.
        super(null);
    }

    @Override
    public void receive(Response response) {
    }
}
