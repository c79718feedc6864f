package dssl.client.network.request;

import dssl.client.network.Response;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Server;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Set;

/**
 * A request to a server's HTTP(S) API. GET sends the parameters in the URL; POST sends them as the
 * body, form-encoded or, with json_encode_parameters, as JSON. The reply body lands in
 * response.received_bytes.
 */
public class HttpsRequest extends Request {

	/**
	 * Scheme and host (and port) to send to instead of the server's own address.
	 */
	public String serverHostAddress = null;

	private volatile HttpURLConnection connection = null;

	public HttpsRequest(Server server) {
		super(server);
	}

	public HttpsRequest(Server server, Set<ResponseHandler> handlers) {
		super(server, handlers);
	}

	public void setServerAddress(String address) {
		serverHostAddress = address;
	}

	/**
	 * A session id to send instead of the server's current one; an empty id sends none.
	 */
	public void setServerSessionId(String sessionId) {
		serverSessionId = sessionId;
	}

	@Override
	public void receive(Response response) {
		long start = System.currentTimeMillis();
		HttpURLConnection http = null;
		try {
			// An address set with setServerAddress wins over the server's own, and the path with
			// the session wins over the plain one.
			String address = serverHostAddress != null ? serverHostAddress : getServerAddress(server);
			String path = url_with_session != null ? url_with_session : url_without_params;
			String url = address + (path != null ? path : "");

			byte[] body = null;
			String contentType = null;
			String data = getData();
			// Binary data goes as the body whatever the method; otherwise only POST has a body,
			// and other methods carry non-empty data in the URL.
			if (bindata_without_session != null) {
				body = bindata_without_session;
				contentType = "application/octet-stream";
			} else if (POST_METHOD.equals(method)) {
				// POST always sends a body, an empty one when there is no data, so the length is
				// fixed even then.
				body = (data != null ? data : "").getBytes("UTF-8");
				contentType = json_encode_parameters ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8";
			} else if (data != null && data.length() != 0) {
				url = appendUrlParameter(url, data);
			}

			Proxy proxy = getHttpProxy();
			http = (HttpURLConnection) (proxy != null ? new URL(url).openConnection(proxy) : new URL(url).openConnection());
			// Kept so that disconnect, called from another thread, can abort this exchange while
			// it blocks.
			connection = http;
			http.setConnectTimeout(CONNECT_RESPONSE_TIMEOUT);
			http.setReadTimeout(READ_RESPONSE_TIMEOUT);
			http.setRequestMethod(method != null ? method : GET_METHOD);
			if (body != null) {
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", contentType);
				http.setFixedLengthStreamingMode(body.length);
				OutputStream out = http.getOutputStream();
				out.write(body);
				out.close();
			}

			response.status_code = http.getResponseCode();
			response.content_type = http.getContentType();
			// For an error status getInputStream throws, so status_code is already set when
			// error_result is.
			response.received_bytes = convertToByteArray(http.getInputStream());
		} catch (Exception e) {
			response.error_result = e;
		} finally {
			// Timed for success and failure alike, from before the connection opened.
			response.receiving_time = System.currentTimeMillis() - start;
			connection = null;
			// With keep_alive_connection the connection is left open for reuse.
			if (http != null && !keep_alive_connection)
				http.disconnect();
		}
	}

	/**
	 * Aborts a reply still being read, for cancel and restart.
	 */
	@Override
	public void disconnect() {
		// Read once, because receive may clear the field at any moment.
		HttpURLConnection http = connection;
		if (http != null)
			http.disconnect();
	}
}
