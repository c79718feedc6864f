/*
 * Carries the outcome of one request in public mutable fields: status code, content type, received
 * bytes or text, receiving time, the server and any exception. Fields start at sentinel values
 * (zero, -1 or null) until filled. The string constants are attribute names kept with the class,
 * and post forwards work to the main thread through MainActivity.
 */
package dssl.client.network;

import dssl.client.MainActivity;
import dssl.client.restful.Server;

import java.io.ByteArrayOutputStream;

/**
 * HTTP response.
 * <p>
 * This class contains response attributes and additional error result pointer.
 */
public class Response {
	public static final String ATTRIBUTE_SUCCESS = "success";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_SESSION_ID = "sid";
	public static final String ATTRIBUTE_ERROR_CODE = "error_code";
	public static final String ATTRIBUTE_OFFLINE_PASSWORD = "offline_password";

	public static final int SUCCESS_VALUE = 1;

    public long receiving_time = 0;
    /**
     * -1 means no status has been stored, which is what a Response built by the exception
     * constructor keeps.
     */
    public int status_code = -1;
    public String content_type = null;
    public Server server = null;
    public ByteArrayOutputStream received_bytes = null;
    public String received_string = null;
    public Exception error_result = null;
	
	public Response(Server server) {
		this.server = server;
	}

	public Response(Server server, Exception error_result) {
		this.server = server;
		this.error_result = error_result;
	}

	/**
	 * Sends runnable to main thread.
	 * 
	 * @param runnable Your runnable
	 */
	public void post(Runnable runnable) {
		// Leaves this Response's fields untouched and only forwards the runnable to
		// MainActivity.runOnMainThread.
		MainActivity.runOnMainThread(runnable);
	}

}
