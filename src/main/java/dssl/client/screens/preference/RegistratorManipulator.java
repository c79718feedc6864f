package dssl.client.screens.preference;

import dssl.client.TrassirApp;
import dssl.client.data.ServerRepository;
import dssl.client.screens.NestedPreferenceScreen;

/**
 * Base of the screens that add or edit a server: the preference helpers of BasePreferenceScreen
 * plus the repository the servers are stored in.
 */
public abstract class RegistratorManipulator extends NestedPreferenceScreen {

    /**
     * Fetched from the app component on each call; the screen keeps no reference to it.
     */
    protected ServerRepository getServerRepository() {
        return TrassirApp.getInstance().getAppComponent().getServerRepository();
    }
}
