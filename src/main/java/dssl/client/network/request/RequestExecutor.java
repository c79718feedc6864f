/*
 * Runs network requests on background NetworkShadowTask objects and tracks them in two maps:
 * running tasks keyed by request, and waiting requests in lists keyed by queue name, each map
 * behind its own lock. register and createAndExecute create a task unless more than 80 are
 * running; otherwise the request is parked in the shared "BlockingShadowTaskQueue" list.
 * removeShadowTask frees a slot and starts the head of that list. Step-by-step requests that share
 * a queue name run one at a time: the first creates the list and gets a task, later ones only join
 * the list, and the finishing task takes the next one and runs it on the same thread.
 */
package dssl.client.network.request;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.services.ShadowTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class RequestExecutor {
	/**
	 * Shared instance returned by defaultExecutor(); the public constructor still allows separate
	 * executors with their own maps and counter.
	 */
	private static RequestExecutor defaultExecutor = new RequestExecutor();
	/**
	 * Guarded by requests_mutex; lookups rely on Request's equals and hashCode, so equal requests
	 * share one slot.
	 */
	private HashMap<Request, NetworkShadowTask> running_requests = new HashMap<Request, NetworkShadowTask>();
	/**
	 * Guarded by wait_requests_mutex; for a named queue the head of the list is the request being
	 * run, and the rest wait behind it.
	 */
	private HashMap<String, ArrayList<Request>> waiting_requests = new HashMap<String, ArrayList<Request>>();
	private ReentrantLock requests_mutex = new ReentrantLock();
	private ReentrantLock wait_requests_mutex = new ReentrantLock();
	/**
	 * Backs getNextId; the first id handed out is 1.
	 */
	private AtomicInteger requests_counter = null;

	public static synchronized RequestExecutor defaultExecutor() {
		return defaultExecutor;
	}

	public RequestExecutor() {
		requests_counter = new AtomicInteger(0);
	}
	
	/**
	 * Same effect as removeRequest: frees the running slot, which may start a parked request, then
	 * removes the request from its named queue and deletes the list once it is empty.
	 */
	public void unregister(Request request) {
		removeShadowTask(request);
		if(request.queue_name != null && request.queue_name.length() != 0) {
			wait_requests_mutex.lock();
			ArrayList<Request> queue_requests = waiting_requests.get(request.queue_name);
			if(queue_requests != null && queue_requests.remove(request)) {
				if(queue_requests.size() == 0) {
					waiting_requests.remove(request.queue_name);
				}
			}
			wait_requests_mutex.unlock();
		}
	}
	
	public long getNextId() {
		return requests_counter.incrementAndGet();
	}
	
	public NetworkShadowTask getRunningTask(Request request) {
		requests_mutex.lock();
		NetworkShadowTask task = running_requests.get(request);
		requests_mutex.unlock();
		return task;
	}
	
	/**
	 * Returns false when no list existed; a new list holding the request is created and the caller
	 * must start it. Returns true when the list exists; the request is appended unless already
	 * present, and the caller must not start it because the task that owns the queue reaches it
	 * later.
	 */
	private boolean registerQueueRequest(Request request) {
		boolean exist = false;
		wait_requests_mutex.lock();
		ArrayList<Request> queue_requests = waiting_requests.get(request.queue_name);
		if(queue_requests == null) {
			queue_requests = new ArrayList<Request>();
			queue_requests.add(request);
			waiting_requests.put(request.queue_name, queue_requests);
		} else {
			exist = true;
		}
		if(exist && !queue_requests.contains(request)) {
			queue_requests.add(request);
		}
		wait_requests_mutex.unlock();
		return exist;
	}
	
	/**
	 * Returns null when the request is parked. Example: with 81 tasks running, 81 > 80 so the
	 * request is parked; with 80 running it gets a task.
	 */
	private NetworkShadowTask makeShadowTask(Request request) {
		boolean in_queue = false;
		requests_mutex.lock();
		if(running_requests.size() > 80) {
			in_queue = true;
		}
		requests_mutex.unlock();
		if(in_queue) {
			// Too many running tasks: park the request, dropping the oldest parked one past the limit
			Request loose_waiting = null;
			wait_requests_mutex.lock();
			// The first parked request creates the list, and in_queue is cleared so it is not
			// added a second time; null is still returned.
			ArrayList<Request> block_queue = waiting_requests.get("BlockingShadowTaskQueue");
			if(block_queue == null) {
				block_queue = new ArrayList<Request>();
				block_queue.add(request);
				waiting_requests.put("BlockingShadowTaskQueue", block_queue);
				in_queue = false;
			} 
			if(in_queue && !block_queue.contains(request)) {
				// Past 120 entries the oldest is dropped before appending, so the list stays at
				// 121: at 121 entries, one is removed and the new one brings it back to 121.
				if(block_queue.size() > 120) {
					loose_waiting = block_queue.remove(0);
				}
				block_queue.add(request);
			}
			wait_requests_mutex.unlock();	
			// The dropped request's handlers get the same code 5 a finishing request sends,
			// outside the lock.
			if(loose_waiting != null) {
				loose_waiting.sendResponseToHandlers(5);
			}
			return null;
		} else {
			NetworkShadowTask task = new NetworkShadowTask(request);
			requests_mutex.lock();
			// Remove then put replaces any task already held for an equal request.
			running_requests.remove(request);
			running_requests.put(request, task);
			requests_mutex.unlock();
			return task;
		} 
	}
	
	/**
	 * Promotion calls makeShadowTask while wait_requests_mutex is held, which works because the
	 * lock is reentrant. If more than 80 are still running, the promoted request is parked again
	 * at the end of the list. The new task is executed only after the lock is released.
	 */
	private void removeShadowTask(Request request) {
		NetworkShadowTask task = null;
		requests_mutex.lock();
		running_requests.remove(request);
		requests_mutex.unlock();
		wait_requests_mutex.lock();
		ArrayList<Request> block_queue = waiting_requests.get("BlockingShadowTaskQueue");
		if(block_queue != null && !block_queue.isEmpty()) {
			Request block_request = block_queue.remove(0);
			task = makeShadowTask(block_request);
			
		}
		wait_requests_mutex.unlock();
		if(task != null) {
			task.execute();
		}
	}

	/**
	 * Returns the existing task if one runs, and null when the request joined an existing named
	 * queue or was parked.
	 */
	public NetworkShadowTask register(Request request) {
		NetworkShadowTask task = getRunningTask(request);
		if(task != null) {
			return task;
		}
		if(request.isStepByStep() && registerQueueRequest(request)) {
			return null;
		} else {
			return makeShadowTask(request);
		}
	}
	
	/**
	 * Clears running and queued state first, so the request re-enters as a fresh registration. An
	 * IllegalStateException is printed, not propagated.
	 */
	public void restart(Request request) {
		try {
			removeRequest(request);
			if(request.isStepByStep() && registerQueueRequest(request)) {
				return; 
			}
			createAndExecute(request);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike register, skips the running-task check and ignores named queues.
	 */
	public void createAndExecute(Request request) {
		try {
			NetworkShadowTask task = makeShadowTask(request);
			if(task != null) {
				task.execute();
			}
		}  catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	
	public void registerAndExecute(Request request) {
		try {
			NetworkShadowTask task = register(request);
			if(task != null) {
				// starting is set in onPreExecute, so a task that has already started is not
				// executed again.
				if(task.starting) {
					return;
				}
				task.execute();
			}
		}  catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isRunning(Request request) {
		requests_mutex.lock();
		boolean result = running_requests.containsKey(request);
		requests_mutex.unlock();
		return result;
	}
	
	/**
	 * Cancels the task, frees its slot (possibly starting a parked request), then drops the whole
	 * named queue, discarding every request still waiting in it.
	 */
	public void cancelRequest(Request request) {
		requests_mutex.lock();
		NetworkShadowTask task = running_requests.get(request);	
		requests_mutex.unlock();
		if(task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		removeShadowTask(request);
		removeWaitingQueue(request.queue_name);
	}
	
	public void removeWaitingQueue(String waiting_queue_name) {
		if(waiting_queue_name != null && waiting_queue_name.length() != 0) {
			wait_requests_mutex.lock();
			waiting_requests.remove(waiting_queue_name);
			wait_requests_mutex.unlock();
		}
	}
	
	public void removeWaitingRequest(Request request) {
		if(request.queue_name != null && request.queue_name.length() != 0) {
			wait_requests_mutex.lock();
			ArrayList<Request> queue_requests = waiting_requests.get(request.queue_name);
			if(queue_requests != null && queue_requests.remove(request)) {
				if(queue_requests.size() == 0) {
					waiting_requests.remove(request.queue_name);
				}
			}
			wait_requests_mutex.unlock();
		}
	}
	
	public void removeRequest(Request request) {
		removeShadowTask(request);
		removeWaitingRequest(request);
	}
	
	/**
	 * Matching tasks are collected under the lock and cancelled after it is released; the running
	 * entries themselves are not removed here.
	 */
	public void removeQueueRequests(String queue_name) {
		ArrayList<NetworkShadowTask> tasks = new ArrayList<RequestExecutor.NetworkShadowTask>();
		requests_mutex.lock();
		Iterator<NetworkShadowTask> iter = running_requests.values().iterator();
		while(iter.hasNext()) {
			NetworkShadowTask task = iter.next();
			if(task.request.queue_name != null && task.request.queue_name.equals(queue_name)) {
				tasks.add(task);
			}
		}
		requests_mutex.unlock();
		for(int k=0; k != tasks.size(); k++) {
			tasks.get(k).cancel(true);
		}
		wait_requests_mutex.lock();
		waiting_requests.remove(queue_name);
		wait_requests_mutex.unlock();
	}
	
	/**
	 * Matches on server id and cancels through the request rather than the task.
	 */
	public void removeServerRequests(Server removable_server) {
		requests_mutex.lock();
		ArrayList<NetworkShadowTask> tasks = new ArrayList<RequestExecutor.NetworkShadowTask>(running_requests.values());
		requests_mutex.unlock();
		for(int k=0; k != tasks.size(); k++) {
			NetworkShadowTask task = tasks.get(k);
			if(task.request.server != null && task.request.server.id.equals(removable_server.id)) {
				task.request.cancel();
			}
		}
	}
	
	public void removeAllRequests() {
		requests_mutex.lock();
		ArrayList<NetworkShadowTask> tasks = new ArrayList<RequestExecutor.NetworkShadowTask>(running_requests.values());
		requests_mutex.unlock();
		for(int k=0; k != tasks.size(); k++) {
			NetworkShadowTask task = tasks.get(k);
			task.cancel(true);
			// as in cancelRequest: a cancelled task hands its named queue on to no one
			removeWaitingQueue(task.request.queue_name);
		}
	}

	class NetworkShadowTask extends ShadowTask<Void, Void, Void> {
		public Request request = null;
		/**
		 * starting is set in onPreExecute; sequence is set when this task takes over the next
		 * request of its named queue, so doInBackground runs once more.
		 */
		public boolean starting = false;
		public boolean sequence = false;

		public NetworkShadowTask(Request request) {
			this.request = request;
			// Each task binds a fresh Response to the request's server; the hand-off to a queued
			// request does the same.
			this.request.response = new Response(request.server);
		}

		@Override
		protected void onPreExecute() {
			this.starting = true;
		}
		
		/**
		 * One pass over the request: optional pre-delay, session setup, transfer or error, result
		 * codes to handlers, optional post-delay, then release and queue hand-off.
		 */
		private void backgroundProcess() {
			// The pre-delay runs when delay_timeout is positive and the request is restarting or
			// neither it nor the task is cancelled. A notify on the delay lock ends the wait
			// early; an interrupt removes the request unless it is restarting.
			if((this.request.isRestarting() || (!this.request.isCancelled() && !isCancelled())) &&
					this.request.delay_timeout > 0) {
				this.request.sendResponseToHandlers(6);
				try {
					Object obj = this.request.getDelayLock();
					synchronized (obj) {						
						obj.wait(this.request.delay_timeout);
					}
				} catch (InterruptedException e) {					
					if(!this.request.isRestarting()) {
						removeRequest(this.request);
						return;
					}
				}
				// A restart requested during the wait restarts the request, cyclically when
				// repeatDelay is positive.
				if(this.request.isRestarting() && this.request.repeatDelay > 0) {	
					this.request.restartFromCyclicTask();
					return;
				}
				if(this.request.isRestarting() && this.request.repeatDelay == 0) {	
					this.request.restartFromTask();
					return;
				}
			} else if(!this.request.isRestarting() && (this.request.isCancelled() || isCancelled())) {
				removeRequest(this.request);
				return;
			}
			
			this.request.sendResponseToHandlers(0);

			if (this.request.connect_to_strong_server && this.request.server != null 
					&& this.request.server instanceof Registrator) {
				// Only Registrator servers are swapped for the strong server from settings, and
				// the request and response are updated together.
				this.request.response.server = this.request.server = MainActivity.settings.getStrongServer(this.request.server.id);
			}
			if(this.request.renew_expired_session && this.request.server != null) {
				// The session-check handler is added once per request and reused on later passes.
				if(this.request.check_expired_handler == null) {
					this.request.check_expired_handler = new Server.CheckSessionExpired();
					this.request.addHandler(this.request.check_expired_handler);
				}
				String sid_current = this.request.server.getCurrentSid();
				// With no current sid, this run hands a PostponeSendRequest, carrying a copy of
				// the handlers, to renewSession and then removes itself.
				if(sid_current.length() == 0) {
					Set<ResponseHandler> handlers = this.request.copyHandlers();
					this.request.sendResponseToHandlers(0);
					this.request.server.renewSession(new PostponeSendRequest(this.request, 
							this.request.url_without_params, this.request.data_without_session, handlers));	
					removeRequest(this.request);
					return;
				}
			}

			// The sid is attached only when there is no binary payload. With JSON-encoded
			// parameters it goes into the URL; otherwise it goes into the form data. An explicit
			// serverSessionId wins over the server's current sid.
			if (this.request.server != null && this.request.bindata_without_session == null) {
				if (this.request.json_encode_parameters) {
					if (this.request.serverSessionId != null) {
						this.request.url_with_session = Request.appendUrlParameter(this.request.url_without_params, 
								Request.appendServerSession(this.request.serverSessionId, ""));
					} else {
						String sid_current = this.request.server.getCurrentSid();
						this.request.url_with_session = Request.appendUrlParameter(this.request.url_without_params, 
								Request.appendServerSession(sid_current, ""));
					}
				} else {
					if (this.request.serverSessionId != null) {
						this.request.data_with_session = Request.appendServerSession(this.request.serverSessionId, this.request.data_without_session);
					} else {
						String sid_current = this.request.server.getCurrentSid();
						this.request.data_with_session = Request.appendServerSession(sid_current, this.request.data_without_session);
					}
				}
			}

			// No network transfer here: an empty byte stream is set, and code 3 follows code 9
			// unless a handler set ignore.
			if (this.request.server == null || this.request instanceof BackgroundRequest || this.request instanceof RequestGroup) {
				this.request.response.received_bytes = new ByteArrayOutputStream(0);
				this.request.ignore = false;
				this.request.sendResponseToHandlers(9);
				if (!this.request.ignore) {
					this.request.sendResponseToHandlers(3);
				}
			} else if(!this.request.server.enable) {
				this.request.response.error_result = new Exception("Server not enable to connect.");
			} else if(this.request instanceof HttpsRequest && ((HttpsRequest) this.request).serverHostAddress == null && 
					(this.request.response.server.address == null || this.request.response.server.address.length() == 0)) {
				this.request.response.error_result = new Exception("Server address empty.");
			} else if(this.request.ignore_offline_server && !this.request.response.server.isOnline()) {
				this.request.response.error_result = new Exception("Server not available.");
			} else if (this.request.response.server.enable && this.request.response.error_result == null &&
					!isCancelled()) {
				this.request.ignore = false;
				// Handlers see code 9 first and may set ignore; ignore is also forced when there
				// is no context or the app is not in the foreground.
				this.request.sendResponseToHandlers(9);
				if(MainActivity.context == null || !MainActivity.isInForegroundApp) {
					this.request.ignore = true;
				}
				if (!this.request.ignore) {
					if(!NetworkAvailability.isAvailable(MainActivity.context)) {
						this.request.response.error_result = new Exception(MainActivity.context.getString(R.string.server_error_not_available_network));
					} else {
						this.request.receive(this.request.response);
					}					
					// An empty or missing body counts as a failure even when receive reported no
					// error.
					if (this.request.response.received_bytes == null || this.request.response.received_bytes.size() == 0) {
						if (this.request.response.error_result == null) {
							this.request.response.error_result = new Exception("Cannot receive bytes from url.");
						}
					}
					if (this.request.response.error_result == null) {
						this.request.sendResponseToHandlers(3);
					}
				}
			}

			// Nothing is reported when the task is cancelled; otherwise code 2 on a body without
			// error, and code 1 on error.
			if (!isCancelled()) {
				if ((this.request.response.received_bytes != null ||
						this.request.response.received_string != null) && 
						(this.request.response.error_result == null)) {
					this.request.sendResponseToHandlers(2);
				} else if (this.request.response.error_result != null) {
					this.request.sendResponseToHandlers(1);
				}
			}

			if (this.request.repeatDelay > 0 || this.request.post_delay_timeout > 0) {
				this.request.sendResponseToHandlers(6);
				try {
					synchronized(this.request.delay_lock) {
						// Waits for the larger of the two delays: for example, a
						// post_delay_timeout of 500 and a repeatDelay of 2000 gives 2000 ms. An
						// interrupt ends the pass without cleanup.
						this.request.delay_lock.wait(Math.max(this.request.post_delay_timeout, this.request.repeatDelay));
					}
				} catch (InterruptedException e) {
					return;
				}
				if (this.request.repeatDelay > 0 && !this.request.isRestarting()) {
					this.request.restartFromCyclicTask();
					return;
				}
			} 

			if(!this.request.isRestarting()) {
				if(isCancelled()) {
					removeRequest(this.request);
				}
				else if(this.request.queue_name == null || this.request.queue_name.length() == 0) {
					this.request.executing = false;
					this.request.sendResponseToHandlers(5);
					removeShadowTask(this.request);
				} else {
					Request queue_request = null;
					wait_requests_mutex.lock();
					ArrayList<Request> queue_requests = waiting_requests.get(this.request.queue_name);
					boolean removed = false;
					if(queue_requests != null) {
						removed = queue_requests.remove(this.request);
						if(queue_requests.size() != 0) {
							queue_request = queue_requests.get(0);
						}
					}
					// The queue list is deleted once this request leaves it empty.
					if( 
							(queue_requests != null && queue_request == null && removed) || 
							(queue_requests != null && queue_requests.size() == 0)) {
						waiting_requests.remove(this.request.queue_name);
					}
					wait_requests_mutex.unlock();
					// The next queued request runs on this same task and thread: the current one
					// is finished and released, a fresh response is bound, and sequence makes
					// doInBackground loop.
					if (queue_request != null) {
						this.request.sendResponseToHandlers(5);
						removeShadowTask(this.request);
						this.request = queue_request;
						this.request.response = new Response(this.request.server);
						this.sequence = true;
						return;
					}
					this.request.executing = false; 
					this.request.sendResponseToHandlers(5);
					removeShadowTask(this.request);
				}
			}
			// A restart flagged at any point above is carried out here, cyclically when
			// repeatDelay is positive.
			if(this.request.isRestarting()) {	
				if(this.request.repeatDelay > 0) {
					this.request.restartFromCyclicTask();
				} else { 
					this.request.restartFromTask();
				}
			}
		}

		/**
		 * Runs at minimum priority with the thread named after the request, and restores the
		 * original thread name afterwards.
		 */
		@Override
		protected Void doInBackground(Void... params) {		
			Thread current_thread = Thread.currentThread();
			String thread_name = current_thread.getName();	
			current_thread.setPriority(Thread.MIN_PRIORITY);
			current_thread.setName(this.request.getDescription());			

			// A one-shot request runs a single pass. A repeating one loops while it is restarting
			// or not cancelled, and the restarting flag is cleared before each pass.
			if(this.request.repeatDelay == 0) {
				backgroundProcess();
			}
			while(this.request.repeatDelay > 0 && (this.request.isRestarting() || (!this.request.isCancelled() && !isCancelled()))) {
				this.request.setRestarting(false);
				backgroundProcess();
			}
			
			// Drains the named queue, since each pass may hand this task a new request.
			while(this.sequence) {
				this.sequence = false;
				current_thread.setName(this.request.getDescription());	
				backgroundProcess();
			}
			current_thread.setName(thread_name);
			return null;
		}
		
		/**
		 * Both cancellation callbacks restart or cancel the request the same way; only the
		 * no-argument form also calls super.
		 */
		@Override
		protected void onCancelled(Void result) {
			if(this.request.isRestarting()) {				
				this.request.restartFromTask();
			} else {
				this.request.cancelFromTask();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(this.request.isRestarting()) {
				this.request.restartFromTask();
			} else {
				this.request.cancelFromTask();
			}
		}
	}
}
