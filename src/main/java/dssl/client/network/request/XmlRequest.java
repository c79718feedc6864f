package dssl.client.network.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.simpleframework.xml.core.Persister;

/**
 * A Volley request whose XML reply is read into an object of the given class with simple-xml.
 */
public class XmlRequest<T> extends Request<T> {

	private final Class<T> clazz;
	private final Response.Listener<T> listener;

	public XmlRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.listener = listener;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, and is UTF-8 when the header names
			// none.
			String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// not strict: elements the class does not map are skipped
			T result = new Persister().read(clazz, xml, false);
			// Cache headers go with the result so that Volley can cache the reply.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure here, such as a bad charset or malformed XML, reaches the error listener
			// as a ParseError.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
