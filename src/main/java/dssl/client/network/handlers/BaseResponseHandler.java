package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.Request;

/**
 * Turns the event ids a request sends into calls of the hooks below. A run goes running, prepare,
 * process, then complete or failed, then reset; a cancelled request gets cancelled and reset, and a
 * repeating one gets restart before its next run.
 */
public abstract class BaseResponseHandler implements ResponseHandler {

    /**
     * Ids with no case below reach the default branch and are ignored.
     */
    protected static final int EVENT_RUNNING = 0;
    protected static final int EVENT_FAILED = 1;
    protected static final int EVENT_COMPLETE = 2;
    protected static final int EVENT_PROCESS = 3;
    protected static final int EVENT_CANCELLED = 4;
    protected static final int EVENT_RESET = 5;
    protected static final int EVENT_RESTART = 8;
    protected static final int EVENT_PREPARE = 9;

    /**
     * The request reports an error set during process at once and again after every handler has
     * run; the handler hears of it once per run.
     */
    private boolean failedInThisRun = false;

    @Override
    public void handle(int event_id, Request request) {
        Response response = request.response;
        switch (event_id) {
            case EVENT_RUNNING:
                // A new run clears the flag so that its own first failure is reported.
                failedInThisRun = false;
                running(request);
                break;
            case EVENT_PREPARE:
                prepare(request);
                break;
            case EVENT_PROCESS:
                // A null response passes the default check, so process can be called with null and
                // overrides must handle that.
                if (need_processing(response)) process(response);
                break;
            case EVENT_COMPLETE:
                complete(response);
                break;
            case EVENT_FAILED:
                // Only the first failure report of a run reaches failed. Later repeats in the same
                // run are dropped.
                if (!failedInThisRun) {
                    failedInThisRun = true;
                    failed(response);
                }
                break;
            case EVENT_CANCELLED:
                cancelled(response);
                break;
            case EVENT_RESET:
                reset(response);
                break;
            case EVENT_RESTART:
                // Cleared here too, so a repeating request can report a failure again in its next
                // run.
                failedInThisRun = false;
                restart(response);
                break;
            default:
                break;
        }
    }

    /**
     * Whether the reply goes on to process: by default when the request left no error.
     */
    protected boolean need_processing(Response response) {
        // A null response counts as needing processing.
        return response == null || response.error_result == null;
    }

    /**
     * The request has started (or the handler was added while it runs).
     */
    public void running(Request request) {
    }

    /**
     * Just before the request is sent; setting request.ignore skips sending.
     */
    public void prepare(Request request) {
    }

    /**
     * A reply has arrived; setting response.error_result turns the run into a failure.
     */
    public void process(Response response) {
    }

    public void complete(Response response) {
    }

    @Override
    public void failed(Response response) {
    }

    public void cancelled(Response response) {
    }

    /**
     * The run is over, whatever its outcome.
     */
    public void reset(Response response) {
    }

    public void restart(Response response) {
    }
}
