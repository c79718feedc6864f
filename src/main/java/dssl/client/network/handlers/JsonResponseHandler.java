package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.Request;

import java.io.UnsupportedEncodingException;

/**
 * A handler of text (JSON) replies: before process, the received bytes are decoded as UTF-8 into
 * response.received_string.
 */
public abstract class JsonResponseHandler extends BaseResponseHandler {

    @Override
    public void handle(int event_id, Request request) {
        Response response = request.response;
        // Bytes are decoded only when no string is set yet, so a string already present is kept as
        // it is.
        if (event_id == EVENT_PROCESS && response != null && response.received_string == null && response.received_bytes != null) {
            try {
                response.received_string = response.received_bytes.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                response.error_result = e;
            }
        }
        // Decoding runs before super.handle, so a decoding error makes need_processing skip
        // process.
        super.handle(event_id, request);
    }
}
