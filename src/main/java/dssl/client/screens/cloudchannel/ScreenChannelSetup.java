/*
 * Shows a cloud channel's settings as a setup screen built from a headers fragment and a content
 * fragment. newInstance puts the channel id in the arguments bundle and keeps the preferred start
 * screen in a field. onCreateView reads the id back before the parent view is built. The headers
 * fragment is a ScreenChannelSettings told the preferred screen, and the content fragment is the
 * one it picks for this channel and whether the cloud reports it as shared. Both children get the
 * same channel id under the same argument key.
 */
package dssl.client.screens.cloudchannel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.AdaptiveSetupScreen;

import timber.log.Timber;

public class ScreenChannelSetup extends AdaptiveSetupScreen {

    /**
     * One key serves this screen and its children, so the children read the channel id the same
     * way.
     */
    private static final String ARGUMENT_CHANNEL_ID = "channel_id";

    private ChannelSettingsScreens defaultContentScreen;

    /**
     * Null until onCreateView reads it from the arguments.
     */
    public ChannelId channel_id = null;

    /**
     * The values passed to the headers fragment as the default screen; null leaves the choice to
     * ScreenChannelSettings.
     */
    public enum ChannelSettingsScreens{
        TARIFF_CHANGE,
        HEALTH_HISTORY
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.title_section_setup);
    }

    public static ScreenChannelSetup newInstance(ChannelId channel_id, ChannelSettingsScreens defaultContentScreen) {
        ScreenChannelSetup fragment = new ScreenChannelSetup();
        // Only the channel id goes into the bundle; defaultContentScreen is kept in a plain field.
        Bundle args = fragment.getArguments();
        args.putParcelable(ARGUMENT_CHANNEL_ID, channel_id);

        fragment.setArguments(args);
        fragment.defaultContentScreen = defaultContentScreen;
        return fragment;
    }

    public static ScreenChannelSetup newInstance(ChannelId channel_id) {
        return newInstance(channel_id, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Both newInstance overloads set arguments, so null here means the fragment was built some
        // other way.
        if(args==null) {
            throw new RuntimeException("Illegal use of ScreenChannelSetup");
        }

        // Set before super.onCreateView; both create*Fragment methods read channel_id, so it must
        // already hold the id when they run.
        this.channel_id = args.getParcelable(ARGUMENT_CHANNEL_ID);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Fragment createHeadersFragment() {
        // The preferred default screen must be set on the headers fragment before
        // createContentFragment asks it for getDefaultScreen.
        Fragment headersFragment = new ScreenChannelSettings();
        ((ScreenChannelSettings)headersFragment).setDefaultScreenType(defaultContentScreen);
        setArguments(headersFragment);
        return headersFragment;
    }

    @Override
    protected Fragment createContentFragment() {
        try {
            // The content depends on whether the channel is shared, as reported by the Cloud
            // singleton, so shared and owned channels can open different screens.
            Fragment contentFragment =
                    ((ScreenChannelSettings) headersFragment)
                            .getDefaultScreen(channel_id,
                                    Cloud.getInstance().isSharedChannel(channel_id)
                            );
            setArguments(contentFragment);
            return contentFragment;
        }catch (Exception e){
            e.printStackTrace();
            Timber.e(e);
            getActivity().getSupportFragmentManager().popBackStack();
            Toast.makeText(MainActivity.context, "Failed to navigate cloud camera menu", Toast.LENGTH_LONG).show();
            navigateBack();
        }

        return null;
    }

    /**
     * Writes this screen's channel_id into the child's existing bundle under the shared key,
     * replacing any id the child already had.
     */
    private void setArguments(Fragment fragment) {
        Bundle args = fragment.getArguments();
        args.putParcelable(ARGUMENT_CHANNEL_ID, channel_id);
        fragment.setArguments(args);
    }
}
