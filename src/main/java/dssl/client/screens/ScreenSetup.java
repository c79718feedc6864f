/*
 * Hosts the setup area as a headers fragment plus a content fragment, with the first content
 * chosen by a feature toggle. A destination passed to newInstance travels in the fragment
 * arguments and is applied once, on the next start, then removed. A server handed to selectServer
 * before the headers fragment exists is parked in a field and shown on the next start. Nested
 * cloud fragments get routers bound to this screen as they attach, so their navigation stays
 * inside it.
 */
package dssl.client.screens;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.featuretoggle.FeatureToggleRegistry;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.cloud.NestedScreenCloudRegistrationFormsRouter;
import dssl.client.screens.cloud.NestedScreenCloudRegistrationRouter;
import dssl.client.screens.cloud.ScreenCloudRegistration;
import dssl.client.screens.cloud.ScreenCloudRegistrationForms;
import dssl.client.screens.preference.ScreenSetupApp;
import dssl.client.screens.preference.ScreenSetupCamera;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.screens.preference.ScreenSetupHeaders;

import timber.log.Timber;

public class ScreenSetup extends AdaptiveSetupScreen {

    /**
     * Argument key for the one-shot destination; newInstance writes it and onStart reads it and
     * then removes it.
     */
    public static final String DESTINATION_SCREEN_KEY = "destinationScreen";

    /**
     * Server waiting to be shown in the headers; set by selectServer when headersFragment is null,
     * cleared in onStart once shown.
     */
    private Server selectServerOnActiveView;

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.title_section_setup);
    }

    public static ScreenSetup newInstance() {
        return newInstance(null);
    }

    /**
     * A null destination is still stored under the key; onStart then finds the key, skips
     * navigation and removes it.
     */
    public static ScreenSetup newInstance(SettingsScreen destinationScreen) {
        ScreenSetup screen = new ScreenSetup();
        Bundle args;
        if (screen.getArguments() != null) {
            args = screen.getArguments();
        } else {
            args = new Bundle();
        }
        args.putSerializable(DESTINATION_SCREEN_KEY, destinationScreen);
        screen.setArguments(args);

        return screen;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // Removing the key makes the jump happen once; left in place, every later onStart would
        // reset the content to the destination again.
        if (args != null && args.containsKey(ScreenSetup.DESTINATION_SCREEN_KEY)) {
            ScreenSetup.SettingsScreen destinationScreen = (ScreenSetup.SettingsScreen) args.getSerializable(ScreenSetup.DESTINATION_SCREEN_KEY);
            if (destinationScreen != null) {
                selectContent(destinationScreen);
            }
            args.remove(ScreenSetup.DESTINATION_SCREEN_KEY);
        }
        Timber.d(getClass().getSimpleName(), "onStart");

        // The parked server is cast to Registrator here, so it must be one at runtime or a
        // ClassCastException follows.
        if (selectServerOnActiveView != null && headersFragment != null) {
            ((ScreenSetupHeaders) headersFragment).showRegistratorDetails((Registrator) selectServerOnActiveView);
            selectServerOnActiveView = null;
        }
    }

    @Override
    public void onAttachFragment(Fragment nestedFragment) {
        super.onAttachFragment(nestedFragment);

        // Each matching nested screen gets a new router holding this screen, which lets it change
        // the content shown here.
        if (nestedFragment instanceof ScreenCloud) {
            ((ScreenCloud) nestedFragment).router = new NestedScreenCloudRouter(this);
        } else if (nestedFragment instanceof ScreenCloudRegistrationForms) {
            ((ScreenCloudRegistrationForms) nestedFragment).router = new NestedScreenCloudRegistrationFormsRouter(this);
        } else if (nestedFragment instanceof ScreenCloudRegistration) {
            ((ScreenCloudRegistration) nestedFragment).router = new NestedScreenCloudRegistrationRouter(this);
        }
    }

    @Override
    protected Fragment createHeadersFragment() {
        return new ScreenSetupHeaders();
    }

    @Override
    protected Fragment createContentFragment() {
        // The toggle picks the first content: app settings when set, otherwise server discovery.
        if (FeatureToggleRegistry.isAppSettingsDefaultScreen()) {
            return new ScreenSetupApp();
        } else {
            return new ScreenSetupDiscovery();
        }
    }

    public void selectContent(SettingsScreen destinationScreen) {
        // Switching on a null enum throws a NullPointerException, which is why onStart checks for
        // null before calling this.
        switch (destinationScreen) {
            case ADD_SERVER:
                setRootFragment(new ScreenSetupDiscovery());
                break;
            case ADD_CAMERA:
                setRootFragment(new ScreenSetupCamera());
                break;
            case CLOUD:
                navigateToCloud();
                break;
        }
    }

    private void navigateToCloud() {
        // The cloud screen receives the web-page toggle, read with this fragment's context;
        // requireContext throws if the fragment is not attached.
        setRootFragment(ScreenCloud.newInstance(FeatureToggleRegistry.isCloudWebPageEnabled(requireContext())));
    }

    public void selectServer(Server server) {
        // Without headers the server is kept until onStart; a second call before then replaces the
        // first.
        if (headersFragment == null) {
            //setup headers not initialized yet. We will apply later when headers fragment start.
            selectServerOnActiveView = server;
        } else {
            ((ScreenSetupHeaders) headersFragment).showRegistratorDetails((Registrator) server);
        }
    }

    public enum SettingsScreen {
        ADD_CAMERA, ADD_SERVER, CLOUD
    }
}
