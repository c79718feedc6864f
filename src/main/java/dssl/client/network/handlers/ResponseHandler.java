package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.Request;

/**
 * Receives the events of the requests it is added to.
 */
public interface ResponseHandler {

    /**
     * Called by the request for each step of its run; see {@link BaseResponseHandler} for the
     * event ids.
     */
    void handle(int event_id, Request request);

    /**
     * Reports an error to the handler outside of any request run.
     */
    void failed(Response response);

}
