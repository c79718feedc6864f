package dssl.client;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests start it (robolectric.properties): Robolectric creates the application
 * anew for each test in one process, where WorkManager's instance outlives it, so it is cleared
 * before the app initializes it again. Initialize takes the default instance back when one is
 * left, and its workers would then run with the first test's context, preferences and database.
 */
public class TestApp extends TrassirApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        super.onCreate();
    }
}
