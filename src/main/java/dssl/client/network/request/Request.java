/*
 * Base for HTTP requests to a Server: subclasses implement receive, while this class stores the
 * method, URL and parameters, hands running to a static RequestExecutor shared by all requests,
 * and sends numbered events to registered ResponseHandlers. A call to get or post stores the
 * call's data and, unless manual mode is on or the request is cancelled, calls execute, which
 * registers with the executor and then either runs the request or sends event 7. The start, post
 * and repeat delays are read through delay_lock, and every setter of them notifies that monitor.
 * Cancel and restart cascade to sub-requests, and the handler set is guarded by a lock and copied
 * before each dispatch.
 */
package dssl.client.network.request;

import dssl.client.MainActivity;
import dssl.client.network.Response;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

public abstract class Request {
	protected static final int CONNECT_RESPONSE_TIMEOUT = 25000;
	protected static final String GET_METHOD = "GET";
	public static final String PASSWORD_URL_PARAMETER = "password=";
	protected static final String POST_METHOD = "POST";
	protected static final int READ_RESPONSE_TIMEOUT = 38000;
	private static final String SESSION_ID_URL_PARAMETER = "sid=";
	protected static final int STREAM_CONNECT_RESPONSE_TIMEOUT = 1000;
	protected static final int STREAM_READ_RESPONSE_TIMEOUT = 500;
	public static final String USERNAME_URL_PARAMETER = "username=";

	/**
	 * Static, so setExecutor on any instance swaps the executor for every Request, and ids from
	 * getNextId come from whichever executor is current.
	 */
	protected static RequestExecutor requestExecutor = RequestExecutor.defaultExecutor();
	
	public byte[] bindata_without_session;
	public String data_with_session;
	public String data_without_session;
	public String method; 

	
	public String queue_name;

	public String serverSessionId = null;

	public long id = 0;

	public boolean json_encode_parameters = false;

	public boolean ignore = false;

	public Response response = null;

	public ResponseHandler check_expired_handler = null;

	/**
	 * The set passed to the constructor is stored as given, not copied; every access goes through
	 * handlers_mutex.
	 */
	private Set<ResponseHandler> handlers = null;
	private ReentrantLock handlers_mutex = new ReentrantLock();
	
	private ArrayList<Request> sub_requests = new ArrayList<Request>();

	public long delay_timeout = 0;

	public long post_delay_timeout = 0;

	public long timeout = 0;

	public long repeatDelay = 0;

	/**
	 * Monitor notified whenever a delay changes or the request restarts, so a thread waiting on it
	 * wakes to re-read the delay fields.
	 */
	public final Object delay_lock = new Object();

	/**
	 * When true, get and post run the request at once; in manual mode they only store the method,
	 * URL and data.
	 */
	private boolean auto_executing = true;
	
	public boolean renew_expired_session = false;

	public boolean ignore_offline_server = true;

	private boolean cancelled = false;
	
	public boolean executing = false;

	private boolean restarting = false;

	public String url_with_session;
	public String url_without_params;
	
	protected boolean keep_alive_connection = false;
	
	public boolean connect_to_strong_server = false;
	
	public Server server;

	public Request(Server server) {
		this(server, new HashSet<ResponseHandler>());
	}

	public Request(Server server, Set<ResponseHandler> handlers) {
		this.id = requestExecutor.getNextId();
		this.server = server;
		this.handlers = handlers;
		this.response = new Response(server);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isRestarting() {
		return restarting;
	}

	public void setRestarting(boolean restarting) {
		this.restarting = restarting;
	}

	public Object getDelayLock() {
		return delay_lock;
	}

	public void setExecutor(RequestExecutor executor) {
		requestExecutor = executor;
	}

	/**
	 * Session-bearing data wins once it has been built; autoexecute resets it to null so the plain
	 * parameters show until it is rebuilt.
	 */
	public String getData() {				
		return data_with_session == null ? data_without_session : data_with_session;
	}
	
	public boolean isExecuting() {
		// A cancelled request reports false even though execute sets executing before it checks
		// the cancel flag.
		return !cancelled && executing;
	}

	public void keepAliveConnect(boolean keepalive) {	
		this.keep_alive_connection = keepalive;
	}

	/**
	 * While this is not set, the password is masked in request descriptions.
	 * @param renew true to renew expired session.
	 */
	public void renewExpiredSesion(boolean renew) {
		renew_expired_session = renew;
	}

	public void ignoreOfflineServer(boolean ignore) {
		ignore_offline_server = ignore;
	}

	public void connectToStrongServer(boolean strong) {
		connect_to_strong_server = strong;		
	}

	/**
	 * Leaving manual mode runs the request once with whatever get or post stored; execute is
	 * called before the flag flips back to true.
	 */
	public void setAutoExecuting() {
		if (!auto_executing) {
			execute();
		}
		auto_executing = true;
	}

	public void setManualExecuting() {
		auto_executing = false;
	}

	public abstract void receive(Response response);

	public void disconnect() {

	}

	public void removeFromWaitingQueue() {
		requestExecutor.removeRequest(this);
	}

	public void setStartDelay(long delay) {
		delay_timeout = delay;
		synchronized (delay_lock) {
			delay_lock.notify();
		}
	}


	public void setPostDelay(long delay) {
		post_delay_timeout = delay;
		synchronized (delay_lock) {
			delay_lock.notify();
		}
	}

	/**
	 * Returns this for chaining; unlike the delay setters it does not notify delay_lock.
	 */
	public Request timeout(long delay) {
		timeout = delay;
		return this;
	}

	public void repeatWithDelay(long delay) {		
		repeatDelay = delay;
		synchronized (delay_lock) {
			delay_lock.notify();
		}
	}

	/**
	 * 	Allocate this request to run step by step in queue.
	 * Requests do not go step by step by default.
	 * 
	 * @param queueName allocate request to step by step execution
	 * on queue with name.
	 */
	public void setQueueName(String queueName) {
		this.queue_name = queueName;
	}

	/**
	 * Both null and an empty name mean the request runs on its own rather than in a queue.
	 */
	public boolean isStepByStep() {
		return queue_name != null && queue_name.length() != 0;
	}

	public void addHandler(ResponseHandler handler) {
		if (handler == null) {
			return;
		}
		handlers_mutex.lock();
		// Caps the set at 24; further handlers are dropped silently, and re-adding one already
		// present does not grow the set.
		if (handlers.size() < 24) {
			// not too many handlers
			handlers.add(handler);
		}
		handlers_mutex.unlock();
		// Checked after the lock is released; a handler added while the request runs gets event 0
		// at once, on the caller's thread.
		if (requestExecutor.isRunning(this)) {
			sendResponseToHandler(0, handler);
		}
	}

	public void removeHandler(ResponseHandler handler) {
		if (handler == null) {
			return;
		}
		handlers_mutex.lock();
		handlers.remove(handler);
		handlers_mutex.unlock();
	}

	public void addSubRequest(Request subRequest) {		
		this.sub_requests.add(subRequest);
	}

	public String getDescriptionWithUrl() {
		
		// The address comes first, then the URL path, then the query; for example id 5, queue "q",
		// path "/x" and data "a=1" give "[5] q: /x?a=1" in getDescription.
		String description = getServerAddress(server);
		if (this.url_without_params != null) {
			description += this.url_without_params;
		}
		
		String data = getData();
		if (renew_expired_session || (data == null || data.length() == 0)) {
			if (data != null && data.length() != 0) {
				description += "?" + data;
			}
		} else {
			// Masks the value of "password=" up to the next "&" wherever it appears; for
			// example "password=abc&username=u" becomes "password=*****&username=u".
			description += "?" + data.replaceAll(
					PASSWORD_URL_PARAMETER + "[^&]*", PASSWORD_URL_PARAMETER + "*****");
		}
		return description;
	}
	
	public String getDescription() {
		String description = "[" + id + "] ";
		if (queue_name != null && queue_name.length() != 0) {
			description += queue_name;
			description += ": ";
		}
		
		if (this.url_without_params != null) {
			description += this.url_without_params;
		}
		
		String data = getData();
		if (renew_expired_session || (data == null || data.length() == 0)) {
			if (data != null && data.length() != 0) {
				description += "?" + data;
			}
		} else {
			description += "?" + data.replaceAll(
					PASSWORD_URL_PARAMETER + "[^&]*", PASSWORD_URL_PARAMETER + "*****");
		}
		return description;
	}
	
	public void get(String url) {

		String params = "";
		// Splits at the last '?', and only when it is past index 0: "/a?b=1" becomes "/a" with
		// params "b=1", while "?b=1" stays whole with empty params.
		int pos = url.lastIndexOf("?");
		if (pos > 0) {
			params = url.substring(pos + 1, url.length());
			url = url.substring(0, pos);
		}

		get(url, params);
	}
	
	public void get(String url, String params) {
		autoexecute(GET_METHOD, url, params);
	}

	public void post(String url) {

		String params = "";
		int pos = url.lastIndexOf("?");
		if (pos > 0) {
			params = url.substring(pos + 1, url.length());
			url = url.substring(0, pos);
		}
		
		autoexecute(POST_METHOD, url, params);
	}
	
	public void post(String url, String params) {
		autoexecute(POST_METHOD, url, params);
	}

	
	public void post(String url, byte[] data) {
		autoexecute(POST_METHOD, url, data);
	}

	/**
	 * Clears the session-bearing URL and data so they are rebuilt from the new values; the string
	 * parameters from an earlier call stay as they were.
	 */
	private void autoexecute(String method, String url, byte[] bindata_without_session) {
		this.method = method;
		this.url_without_params = url;
		this.url_with_session = null;
		this.bindata_without_session = bindata_without_session;
		this.data_with_session = null;

		if (auto_executing && !cancelled) {
			execute();
		}
	}

	private void autoexecute(String method, String url, String params) {
		this.method = method;
		this.url_without_params = url;
		this.url_with_session = null;
		this.data_without_session = params;
		this.data_with_session = null;

		if (auto_executing && !cancelled) {
			execute();
		}
	}

	private void executeWaitingRequest() {
		restarting = false;
		this.executing = true;
		if (cancelled) {
			return;
		}
		if (requestExecutor.getRunningTask(this) == null) {
			requestExecutor.createAndExecute(this);
		}
	}

	public void execute() {

		// Flags are reset before the cancel check, so a cancelled request still has executing set
		// while isExecuting returns false.
		restarting = false;
		this.executing = true;

		if (cancelled) {			
			return;
		}

		// A null result from register means the request is not run here; handlers get event 7
		// instead.
		if (requestExecutor.register(this) == null) {
			sendResponseToHandlers(7);
		} else {
			requestExecutor.registerAndExecute(this);
		}
	}
	
	private void sendResponseToHandler(int event_id, ResponseHandler handler) {
		handler.handle(event_id, this);
	}

	protected void sendResponseToHandlers(int event_id) {
		
		// After cancellation only events 4 and 5 get through, the two that cancelFromTask sends.
		if (cancelled && event_id != 4 && event_id != 5) {
			return;
		}

		try {
			// Iterates a copy so handlers can add or remove handlers during dispatch without
			// holding the lock or changing the set being looped over.
			for (ResponseHandler handler : copyHandlers()) {      
				
				if (handler == null || response == null) {
					continue;
				}
				try {
					// Success is sampled before the handler runs; event 3 with an error already
					// present is sent as event 1 instead.
					boolean success = response.error_result == null;
					if (event_id == 3 && !success) {
						sendResponseToHandler(1, handler);
					} else {
						sendResponseToHandler(event_id, handler);
					}
					// an error may have been set while the handler was running
					if (success && response.error_result != null) {
						sendResponseToHandler(1, handler);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Set<ResponseHandler> copyHandlers() {
		Set<ResponseHandler> copyHandlers = new HashSet<ResponseHandler>();
		handlers_mutex.lock();
		copyHandlers.addAll(handlers);
		handlers_mutex.unlock();
		return copyHandlers;
	}

	/**
	 * Resets the flags, drops the connection, wakes any delay wait and leaves the waiting queue;
	 * sub-requests are restarted and execute is called only when the executor has no running task
	 * for this request.
	 */
	public void restart() {
		cancelled = false;
		restarting = true;
		this.executing = true;

		disconnect();

		synchronized (delay_lock) {			
			delay_lock.notify();
		}
		requestExecutor.removeWaitingRequest(this);
		if (requestExecutor.getRunningTask(this) == null) {
			for (Request request : sub_requests) {
				request.restartFromTask();	
			}
			execute();
		}
	}

	public void restartFromCyclicTask() {
		restarting = false;
		cancelled = false;
		// Clears the previous error before event 8, so handlers do not see the old failure and the
		// event 3 to event 1 switch is not triggered by it.
		response.error_result = null;

		sendResponseToHandlers(8);
	}

	/**
	 * Sub-requests restart depth-first before this request sends event 8, then the delay wait is
	 * woken and the executor restarts it.
	 */
	public void restartFromTask() {
		restarting = false;
		cancelled = false;
		for (Request request : sub_requests) {
			request.restartFromTask();	
		}
		sendResponseToHandlers(8);
		synchronized (delay_lock) {			
			delay_lock.notify();
		}
		requestExecutor.restart(this);		
	}

	public void cancelFromTask() {
		// Set first so that the dispatch below lets through only events 4 and 5; the request
		// leaves the executor before its sub-requests are cancelled.
		cancelled = true;
		disconnect();
		requestExecutor.unregister(this);
		for (Request request : sub_requests) {
			request.cancelFromTask();	
		}
		sendResponseToHandlers(4);
		sendResponseToHandlers(5);
	}
	
	/**
	 * Only marks and cascades; telling handlers is left to the executor's cancelRequest, since no
	 * event is sent here.
	 */
	public void cancel() {
		cancelled = true;
		for (Request request : sub_requests) {
			request.cancel();	
		}
		requestExecutor.cancelRequest(this);		
	}



	/**
	 * Reads the whole body into memory and closes the input stream; closing a
	 * ByteArrayOutputStream has no effect, so the returned buffer can still be read.
	 */
	ByteArrayOutputStream convertToByteArray(InputStream responseBody) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(IOUtils.toByteArray(responseBody));
		out.flush();
		out.close();
		responseBody.close();
		return out;
	}

	String getServerAddress(Server server) {
		if (server.getSdkPort() == 0 || server.getSdkPort() == 443) {
			return server.scheme + server.address;
		}
		return server.scheme + server.address + ":" + server.getSdkPort();
	}

	static String appendUrlParameter(String url, String parameter) {
		if (url == null) { 
			url = "";
		}		
		// A '?' past index 0 means a query already exists: "/a" plus "x=1" gives "/a?x=1", and
		// "/a?x=1" plus "y=2" gives "/a?x=1&y=2"; a null URL gives "?x=1".
		if (url.lastIndexOf("?") > 0) {
			url += "&";
		} else {
			url += "?";
		}
		url += parameter;
		return url;
	}

	static String appendServerSession(String server_session_id, String url) {
		if (url == null) { 
			url = "";
		}

		// Adds no '?', so it extends a bare query string: "a=1" with id "S" gives "a=1&sid=S", an
		// empty string gives "sid=S", and a null or empty id leaves the string unchanged.
		if (server_session_id != null && server_session_id.length() != 0) {
			if (url.length() > 0) {
				url += "&";
			}
			url += SESSION_ID_URL_PARAMETER;
			url += server_session_id;
		}
		return url;
	}

	Proxy getHttpProxy() {
		try {
			String proxyhost = System.getProperty("http.proxyHost");
			// Any exception in this block, including a failed port parse, ends in a null return,
			// meaning no proxy.
			int proxyport = Integer.parseInt(System.getProperty("http.proxyPort"));

			if (proxyhost == null || proxyhost.equals("")) {
				// On API levels below ICE_CREAM_SANDWICH, an empty system host falls back to the
				// host and port from android.net.Proxy for the app context.
				if (MainActivity.currentAPI < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					proxyhost = android.net.Proxy.getHost(MainActivity.context);
					proxyport  = android.net.Proxy.getPort(MainActivity.context);
				}
			}
			// A proxy is built only when some source gave a non-empty host.
			if (proxyhost != null && !proxyhost.equals("")) {
				InetSocketAddress proxyaddress = new InetSocketAddress(proxyhost, proxyport);
				Proxy httpProxy = new Proxy(Proxy.Type.HTTP, proxyaddress);
				return httpProxy;
			}
		} catch (Exception e) {
		}
		return null;
	}

}
