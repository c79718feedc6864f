/*
 * Drives ArchiveExportManager on a WorkManagerImpl built for this test. Its configuration, its
 * task executor and the ArchTaskExecutor delegate all run work inline, so work runs inside the
 * calls that schedule it, with no looper or wait needed. Setup registers one local server in the
 * shared settings so the channel id names a known server, then builds the manager from that
 * WorkManager, the app's cloud and a new Tube. The test observes each LiveData returned by
 * enqueueExport into a plain list and checks the active-export flags around a refused second
 * request and a cancel.
 */
package dssl.client.cloud.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import dssl.client.MainActivity;
import dssl.client.TrassirApp;
import dssl.client.di.components.ApplicationComponent;
import dssl.client.restful.ChannelId;
import dssl.client.restful.LocalTrassir;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manager runs on a WorkManager of its own with an in-memory database, executors that run at
 * once and a worker that stays running, so each state is seen as it happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveExportManagerTest {

    /**
     * Runs each task on the calling thread at once. The WorkManager configuration, its task
     * executor and the serial background executor all share it, so nothing is handed to another
     * thread.
     */
    private static final Executor NOW = Runnable::run;

    /**
     * Rebuilt in each setUp against a new WorkManagerImpl, so no enqueued export carries over from
     * one test to the next.
     */
    private ArchiveExportManager manager;
    private ChannelId channelId;

    @Before
    public void setUp() throws Exception {
        // Room and LiveData post through ArchTaskExecutor. This delegate runs disk and main-thread
        // work inline, so WorkManager's LiveData delivers inside the call that changes it.
        ArchTaskExecutor.getInstance().setDelegate(new androidx.arch.core.executor.TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                // Reporting true lets LiveData.observeForever, which checks that it is on the main
                // thread, be called from the test thread.
                return true;
            }
        });

        // With the executor and task executor both NOW, WorkManager starts the worker
        // synchronously, and RunningWorkerFactory decides what that worker does.
        Context context = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder()
                .setExecutor(NOW)
                .setTaskExecutor(NOW)
                .setWorkerFactory(new RunningWorkerFactory())
                .build();
        WorkManagerImpl workManager = new WorkManagerImpl(context, configuration, new ImmediateTaskExecutor(), true);

        // The static settings field is set from this test's app component before it is used, since
        // a value left there by an earlier test would belong to that test's app.
        ApplicationComponent component = TrassirApp.getInstance().getAppComponent();
        MainActivity.settings = component.getSettings();
        LocalTrassir server = new LocalTrassir(new JSONObject()
                .put("server_id", "NVR-1")
                .put("name", "Office")
                .put("address", "127.0.0.1"));
        MainActivity.settings.addServer(server);
        // The server id matches the server_id given to the LocalTrassir above, so the channel
        // belongs to the server just added.
        channelId = new ChannelId("Camera-1", "NVR-1");

        // The manager gets this test's WorkManager, not an app-wide instance, so its exports run
        // with the immediate executors and the never-ending worker.
        manager = new ArchiveExportManager(workManager, component.getCloud(), tube());
    }

    @After
    public void tearDown() {
        // Restores the default executors, so later tests in the same process no longer run
        // main-thread and disk work inline.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    @Test
    public void secondExportIsRefusedWhileOneIsActiveAndCancelEndsItAsCancelled() {
        // This list is kept for the whole test, and its last element follows the first export from
        // Initialization to Cancelled.
        List<ArchiveExportManager.ExportState> states = observe(manager.enqueueExport(channelId, 1000000L, 6000000L, false, false));

        // The worker never completes, so the export stays active and the manager reports exports
        // as unavailable until it is cancelled.
        assertTrue(manager.hasActiveExport(channelId));
        assertFalse(manager.isExportAvailable());
        assertTrue(states.get(states.size() - 1) instanceof ArchiveExportManager.ExportState.Initialization);

        // The same channel is asked for again while the first export runs. Its LiveData gets a
        // single Error at once, and the first export is left active.
        List<ArchiveExportManager.ExportState> refused = observe(manager.enqueueExport(channelId, 1000000L, 6000000L, false, false));
        assertEquals(1, refused.size());
        assertEquals(ArchiveExportManager.ExportState.Error.class, refused.get(0).getClass());
        assertTrue(manager.hasActiveExport(channelId));

        // Cancelling runs through the immediate executors, so the first list already ends in
        // Cancelled when the next assertions run.
        manager.cancelExport(channelId);

        assertTrue(states.get(states.size() - 1) instanceof ArchiveExportManager.ExportState.Cancelled);
        assertFalse(manager.hasActiveExport(channelId));
        assertTrue(manager.isExportAvailable());
    }

    /**
     * The observer is never removed, so the list grows for as long as the test runs. Each state is
     * appended as LiveData delivers it, and the current value arrives at once on registration.
     */
    private static List<ArchiveExportManager.ExportState> observe(LiveData<ArchiveExportManager.ExportState> live) {
        List<ArchiveExportManager.ExportState> states = new ArrayList<>();
        live.observeForever(states::add);
        return states;
    }

    private static dssl.client.network.Tube tube() {
        return new dssl.client.network.Tube(TrassirApp.getInstance().getAppComponent().getCloud(),
                (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Workers that start and never end, until they are cancelled.
     */
    private static class RunningWorkerFactory extends WorkerFactory {
        /**
         * Ignores workerClassName, so every job the manager enqueues gets this worker. Its future
         * is never set, which leaves the work running until it is cancelled.
         */
        @Override
        public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) {
            return new ListenableWorker(appContext, workerParameters) {
                @Override
                public ListenableFuture<Result> startWork() {
                    return SettableFuture.create();
                }
            };
        }
    }

    /**
     * Supplies the TaskExecutor that WorkManagerImpl takes. Main-thread posts run inline, and
     * background tasks go through a SerialExecutor over NOW, so they also run inline but in the
     * order they were submitted.
     */
    private static class ImmediateTaskExecutor implements TaskExecutor {
        private final SerialExecutor background = new SerialExecutor(NOW);

        @Override
        public void postToMainThread(Runnable runnable) {
            runnable.run();
        }

        @Override
        public Executor getMainThreadExecutor() {
            return NOW;
        }

        @Override
        public void executeOnBackgroundThread(Runnable runnable) {
            background.execute(runnable);
        }

        @Override
        public SerialExecutor getBackgroundExecutor() {
            return background;
        }
    }
}
