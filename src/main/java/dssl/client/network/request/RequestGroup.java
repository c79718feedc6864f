/*
 * Runs a set of child requests and nested child groups as one unit, and holds its own processing
 * until all of them have finished. Children are kept in two key-indexed maps, each with its own
 * lock, and any method that iterates first takes a snapshot so that child calls run without a lock
 * held. A shared RequestGroupCounter counts the children still outstanding. execute and restart
 * set it to the child total, and each child's reset lowers it through the counter attached to that
 * child as a handler. At zero the counter wakes the group's waiting process handler and reports to
 * any parent counter, while cancel zeroes the count so the waiter is released at once.
 */
package dssl.client.network.request;

import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

public class RequestGroup extends BackgroundRequest {
    private ReentrantLock requests_mutex = new ReentrantLock();
    private HashMap<String, Request> requests = new HashMap<>();
    private ReentrantLock groups_mutex = new ReentrantLock();
    private HashMap<String, RequestGroup> groups = new HashMap<>();

    /**
     * Created in the constructor with no parent. Its count is the number of children still
     * expected to report, and its monitor is what process waits on and what finishGroupWorkIfNeed
     * and cancel notify.
     */
    private RequestGroupCounter group_counter = null;

    public RequestGroup(String url_without_params) {
        super();
        this.url_without_params = url_without_params;

        group_counter = new RequestGroupCounter(null);
        // Registered on the group itself, so the group's own processing waits on the child count.
        addHandler(new BaseResponseHandler() {
            @Override
            public void running(Request request) {
                Timber.d(RequestGroup.this.getName(), "running " + group_counter.requests_counter.get() + " requests.");
            }

            // Blocks until every child request and group has reported completion.
            @Override
            public void process(Response response) {
                Timber.d(RequestGroup.this.getName(), "processed starting " + group_counter.requests_counter.get() + " requests.");
                synchronized (group_counter) {
                    while (group_counter.requests_counter.get() > 0) {
                        try {
                            Timber.d(RequestGroup.this.getName(), "processed waiting " + group_counter.requests_counter.get() + " requests.");
                            group_counter.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait early, and process then returns with the
                            // count possibly still above zero.
                            break;
                        }
                    }
                }
                Timber.d(RequestGroup.this.getName(), "processed finish " + group_counter.requests_counter.get() + " requests.");
            }
        });
    }


    /**
     * Attached as a handler to every child, so a child's reset callback is where that finished
     * child is counted off. Holding a parent lets a group that reaches zero pass the completion
     * upward.
     */
    private class RequestGroupCounter extends BaseResponseHandler {
        private AtomicInteger requests_counter = null;
        private RequestGroup parent = null;

        public RequestGroupCounter(RequestGroup parent) {
            this.requests_counter = new AtomicInteger(0);
            this.parent = parent;
        }

        public void finishGroupWorkIfNeed() {
            // This reads the outer group's current counter rather than this instance. When that
            // count is already zero, as after cancel, a late child reset is ignored so the count
            // does not drop below zero.
            if (group_counter.requests_counter.get() > 0) {
                int current_count = requests_counter.decrementAndGet();
                Timber.d(RequestGroup.this.getName(), "RequestGroupCounter executed count = " + current_count + " response ");
                // Example: with 2 requests and 1 group counted, the third reset takes the count
                // from 1 to 0 and passes this check, while the two earlier resets stop here.
                if (current_count == 0) {
                    boolean has_all_finish = true;
                    HashMap<String, RequestGroup> _groups = cloneGroups();
                    for (Map.Entry<String, RequestGroup> entry : _groups.entrySet()) {
                        RequestGroup group = entry.getValue();
                        // A child group that is still counting keeps this group waiting even
                        // though this group's own count is zero, and no notify is sent in that
                        // case.
                        if (group != null && group.group_counter.requests_counter.get() > 0) {
                            has_all_finish = false;
                            break;
                        }
                    }

                    if (has_all_finish) {
                        synchronized (RequestGroup.this.group_counter) {
                            // notify, not notifyAll, so only a single thread waiting in process is
                            // woken.
                            RequestGroup.this.group_counter.notify();
                        }

                        if ((parent != null) && (parent.group_counter != null)) {
                            Timber.d(RequestGroup.this.getName(), "finish parent if need, current count = " + current_count);
                            // Cascades upward so a parent waiting on this group can finish too.
                            parent.group_counter.finishGroupWorkIfNeed();
                        }
                    }
                }
            }
        }

        @Override
        public void reset(Response response) {
            super.reset(response);
            finishGroupWorkIfNeed();
        }
    }

    public String getName() {
        return url_without_params;
    }

    /**
     * Shallow copy taken under the lock, which lets callers iterate and call into children without
     * holding groups_mutex.
     */
    public HashMap<String, RequestGroup> cloneGroups() {
        HashMap<String, RequestGroup> result = new HashMap<>();
        groups_mutex.lock();
        result.putAll(groups);
        groups_mutex.unlock();
        return result;
    }

    private void setParentGroup(RequestGroup parent) {
        // Replaces the counter with a new one that holds the parent and starts at zero. Handlers
        // already attached to children keep the previous instance.
        this.group_counter = new RequestGroupCounter(parent);
    }

    public void addGroup(String key, RequestGroup group) {
        // The count rises on every call, even when the key replaces an existing group. The child
        // gets this group's counter as a handler so its reset is counted here.
        int current_count = group_counter.requests_counter.incrementAndGet();
        Timber.d(getName(), "addGroup executed count = " + current_count);
        groups_mutex.lock();
        groups.put(key, group);
        groups_mutex.unlock();

        group.addHandler(group_counter);
    }

    public RequestGroup getGroup(String key) {
        groups_mutex.lock();
        RequestGroup result = groups.get(key);
        groups_mutex.unlock();
        return result;
    }

    public void removeGroup(String key) {
        // Lowers the count whether or not the key was present, whereas removeRequest leaves the
        // count unchanged.
        int current_count = group_counter.requests_counter.decrementAndGet();
        Timber.d(getName(), "removeGroup executed count = " + current_count);
        groups_mutex.lock();
        groups.remove(key);
        groups_mutex.unlock();
    }

    public void cancelGroup(String key) {
        // Counts the group off before cancelling it, even if no group is stored under the key.
        group_counter.requests_counter.decrementAndGet();
        RequestGroup group = getGroup(key);
        if (group != null) {
            group.cancel();
        }
        groups_mutex.lock();
        groups.remove(key);
        groups_mutex.unlock();
    }

    public void putRequest(String key, Request request) {
        requests_mutex.lock();
        // Only a new key is counted and given the counter handler. A put over an existing key
        // swaps the stored request without doing either.
        if (requests.put(key, request) == null) {
            int current_count = group_counter.requests_counter.incrementAndGet();
            Timber.d(getName(), "putRequest " + request.getDescription() + " with id " + key + " executed count = " + current_count);
            request.addHandler(group_counter);
        }
        requests_mutex.unlock();
    }

    public void addRequest(String key, Request request) {
        putRequest(key, request);
        request.connectToStrongServer(true);
    }

    public Request getRequest(String key) {
        requests_mutex.lock();
        Request result = requests.get(key);
        requests_mutex.unlock();
        return result;
    }

    public HashMap<String, Request> cloneRequests() {
        HashMap<String, Request> result = new HashMap<>();
        requests_mutex.lock();
        result.putAll(requests);
        requests_mutex.unlock();
        return result;
    }

    public void removeRequest(String key) {
        requests_mutex.lock();
        requests.remove(key);
        requests_mutex.unlock();
    }

    public void cancelRequest(String key) {
        // Cancels and drops the request but, unlike cancelGroup, does not lower the count.
        Request request = getRequest(key);
        if (request != null) {
            request.cancel();
        }
        requests_mutex.lock();
        requests.remove(key);
        requests_mutex.unlock();
    }

    @Override
    public void cancel() {
        // Zeroing the count and notifying first releases any thread blocked in process before the
        // children are cancelled. It also makes later child resets no-ops in
        // finishGroupWorkIfNeed.
        synchronized (group_counter) {
            group_counter.requests_counter.set(0);
            group_counter.notify();
        }
        super.cancel();
        HashMap<String, Request> _requests = cloneRequests();
        for (Map.Entry<String, Request> entry : _requests.entrySet()) {
            Request request = entry.getValue();
            if (request != null) {
                request.cancel();
            }
        }
        // The requests map is cleared after cancelling, but the groups map is kept, so child
        // groups are only cancelled.
        requests_mutex.lock();
        requests.clear();
        requests_mutex.unlock();

        HashMap<String, RequestGroup> _groups = cloneGroups();
        for (Map.Entry<String, RequestGroup> entry : _groups.entrySet()) {
            RequestGroup group = entry.getValue();
            if (group != null) {
                group.cancel();
            }
        }
    }

    @Override
    public void execute() {
        HashMap<String, Request> _requests = cloneRequests();

        HashMap<String, RequestGroup> _groups = cloneGroups();

        // The full total is set before any child starts, so a child that finishes quickly still
        // decrements from the complete count; for example, 3 requests and 2 groups give 5.
        group_counter.requests_counter.set(_requests.size() + _groups.size());

        for (Map.Entry<String, Request> entry : _requests.entrySet()) {
            Request request = entry.getValue();
            if (request != null) {
                request.execute();
            }
        }

        for (Map.Entry<String, RequestGroup> entry : _groups.entrySet()) {
            RequestGroup group = entry.getValue();
            if (group != null) {
                group.execute();
            }
        }
        // The group's own execution starts last, after every child has been started.
        super.execute();
    }

    @Override
    public void restartFromCyclicTask() {
        super.restartFromCyclicTask();

        HashMap<String, RequestGroup> _groups = cloneGroups();
        HashMap<String, Request> _requests = cloneRequests();
        for (Map.Entry<String, Request> entry : _requests.entrySet()) {
            Request request = entry.getValue();
            if (request != null) {
                request.restartFromCyclicTask();
            }
        }

        for (Map.Entry<String, RequestGroup> entry : _groups.entrySet()) {
            RequestGroup group = entry.getValue();
            if (group != null) {
                group.restartFromCyclicTask();
            }
        }

        // When a repeat delay is set and children are still outstanding, only the child groups
        // that have already reached zero are restarted. When none are outstanding, the whole group
        // restarts.
        if ((repeatDelay > 0) && (group_counter.requests_counter.get() > 0)) {
            for (Map.Entry<String, RequestGroup> entry : _groups.entrySet()) {
                RequestGroup group = entry.getValue();

                if ((group != null) && (group.group_counter.requests_counter.get() == 0)) {
                    group.restart();
                }
            }
        }

        else if ((repeatDelay > 0) && (group_counter.requests_counter.get() <= 0)) {
            restart();
        }
    }

    @Override
    public void restart() {
        HashMap<String, Request> _requests = cloneRequests();
        HashMap<String, RequestGroup> _groups = cloneGroups();

        int _count = _requests.size() + _groups.size();
        // Both requests and child groups are counted, as child groups report in when they reset.
        group_counter.requests_counter.set(_count);
        if (_count == 0) {
            _count = _requests.size();
        }

        // Queue names are collected in a set so each step-by-step queue is removed from
        // requestExecutor once, before any request restarts.
        HashSet<String> stepByStepQueue = new HashSet<>();
        for (Map.Entry<String, Request> entry : _requests.entrySet()) {
            Request request = entry.getValue();
            if (request != null && request.isStepByStep())
                stepByStepQueue.add(request.queue_name);
        }

        for (String queueName : stepByStepQueue) {
            requestExecutor.removeWaitingQueue(queueName);
        }

        for (Map.Entry<String, Request> entry : _requests.entrySet()) {
            Request request = entry.getValue();
            if (request != null) {
                request.restart();
            }
        }

        for (Map.Entry<String, RequestGroup> entry : _groups.entrySet()) {
            RequestGroup group = entry.getValue();
            if (group != null) {
                group.restart();
            }
        }
    }
}
