package dssl.client;

import androidx.work.impl.WorkManagerImpl;

/**
 * The app as the tests start it (robolectric.properties): Robolectric creates the application
 * anew for each test in one process, where WorkManager's instance outlives it, so it is cleared
 * before the app initializes it again.
 */
public class TestApp extends TrassirApp {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        super.onCreate();
    }
}
