package dssl.client.network.request;

import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.ResponseHandler;

import java.util.Set;

/**
 * Added to a session renewal on behalf of a request that was held back for want of a session: once
 * the session is renewed, the request is sent again with its url and data; if it is not, the
 * request's handlers are told it failed.
 */
public class PostponeSendRequest extends JsonResponseHandler {

	private final Request request;
	private final String url_without_params;
	private final String data_without_session;
	private final Set<ResponseHandler> handlers;

	public PostponeSendRequest(Request request, String url_without_params, String data_without_session, Set<ResponseHandler> handlers) {
		this.request = request;
		this.url_without_params = url_without_params;
		this.data_without_session = data_without_session;
		this.handlers = handlers;
	}

	/**
	 * Runs at the end of the renewal, whatever its outcome (it may also be skipped): with a session
	 * the request goes out, without one its handlers get failed and reset.
	 */
	@Override
	public void reset(Response response) {
		// A non-empty current session id is what counts as a renewed session.
		if (request.server != null && request.server.getCurrentSid().length() != 0) {
			request.url_without_params = url_without_params;
			request.data_without_session = data_without_session;
			// The session copies are cleared so that stale ones are not sent in place of the
			// restored url and data.
			request.data_with_session = null;
			request.url_with_session = null;
			request.execute();
			return;
		}

		// The renewal's own error is passed on when it has one.
		request.response.error_result = response.error_result != null ? response.error_result : new Exception("Server session is not renewed.");
		for (ResponseHandler handler : handlers) {
			// Each handler is told it failed before it is reset.
			handler.handle(EVENT_FAILED, request);
			handler.handle(EVENT_RESET, request);
		}
	}
}
