/*
 * Checks the order in which a BackgroundRequest calls its response handlers. Each Recorder logs
 * every callback name and releases a latch on reset, the last call in both expected sequences, so
 * a test reads the log only after awaiting that latch. With no error the order is running,
 * prepare, process, complete, reset. The second test sets error_result inside one handler's
 * process. It then expects every handler to end with exactly one failed followed by reset, and
 * never complete.
 */
package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.BackgroundRequest;
import dssl.client.network.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlersTest {

    private static class Recorder extends BaseResponseHandler {
        /**
         * Synchronized so the callbacks can append from whatever thread runs the request while the
         * test thread reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        final boolean failInProcess;

        Recorder(boolean failInProcess) { this.failInProcess = failInProcess; }

        @Override public void running(Request request) { calls.add("running"); }
        @Override public void prepare(Request request) { calls.add("prepare"); }
        @Override public void process(Response response) {
            calls.add("process");
            // The error goes on the shared Response, so it is seen by every handler's later
            // callbacks, not only this one's.
            if (failInProcess)
                response.error_result = new Exception("bad reply");
        }
        @Override public void complete(Response response) { calls.add("complete"); }
        @Override public void failed(Response response) { calls.add("failed"); }
        @Override public void reset(Response response) { calls.add("reset"); done.countDown(); }
    }

    @Test
    public void handlersGetRunningProcessCompleteInOrder() throws Exception {
        Request request = new BackgroundRequest();
        Recorder handler = new Recorder(false);
        request.addHandler(handler);
        request.execute();

        // await gives false once 5 seconds pass without reset, which fails the assertTrue instead
        // of hanging the test.
        assertTrue(handler.done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("running", "prepare", "process", "complete", "reset"), handler.calls);
    }

    @Test
    public void errorSetInProcessReachesEveryHandlerOnceAsFailed() throws Exception {
        Request request = new BackgroundRequest();
        Recorder failing = new Recorder(true);
        Recorder other = new Recorder(false);
        request.addHandler(failing);
        request.addHandler(other);
        request.execute();

        assertTrue(failing.done.await(5, TimeUnit.SECONDS));
        assertTrue(other.done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("running", "prepare", "process", "failed", "reset"), failing.calls);
        // the other handler may or may not have processed before the error was set
        assertEquals(Arrays.asList("failed", "reset"), other.calls.subList(other.calls.size() - 2, other.calls.size()));
        assertEquals(1, Collections.frequency(other.calls, "failed"));
        // Together with the single failed, this shows the error replaced complete for a handler
        // that did not set it.
        assertTrue(!other.calls.contains("complete"));
    }
}
