/*
 * Tests template creation end to end against a VideoServerStandIn with three channels. The app
 * adds the server through Setup's form, waits until all three channels are saved, switches to
 * Review and opens the template editor. There it names the template, picks the four-tile pattern
 * and assigns channels to slots one to three by calling the preference listeners directly, then
 * backs out so the editor saves. Back in Review the single saved template is clicked. The test
 * checks that the tiles show the channels in order with the fourth slot empty. It also checks that
 * a double tap widens one tile's parent to MATCH_PARENT until back reverses it.
 */
package dssl.client.screens.editor;

import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.screen;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.jobs.RunningApp;
import dssl.client.screens.ScreenReview;
import dssl.client.standin.VideoServerStandIn;
import dssl.client.video.v2.videoview.VideoView2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenTemplateEditorTest {

    /**
     * The guid given here is the key under which the app saves this server's channels, as the wait
     * on getServerChannels below shows.
     */
    private final VideoServerStandIn standIn = new VideoServerStandIn("srv-guid-1", "Office");

    @After
    public void tearDown() {
        finishMain();
        standIn.stop();
    }

    @Test
    public void gridTemplateMadeInTheEditorShowsItsChannelsInReviewAndATileExpandsOnADoubleTap() throws Exception {
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("operator", "secret");
        standIn.addChannel("cam-a", "Entrance");
        standIn.addChannel("cam-b", "Parking");
        standIn.addChannel("cam-c", "Yard");
        int port = standIn.start(0);
        MainActivity activity = startMain(launcherIntent()).get();
        RunningApp.addServer(port, "operator", "secret");
        // The server being listed does not by itself show its channels are saved, so the wait
        // counts them until there are three.
        waitFor(() -> MainActivity.settings.getServerChannels("srv-guid-1"), held -> held.size() == 3);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_action_review);
        // Review must be resumed before its AddTemplateButton exists to be clicked.
        ScreenReview review = waitFor(() -> screen(ScreenReview.class), Fragment::isResumed);
        activity.findViewById(R.id.AddTemplateButton).performClick();
        // The editor's preferences are a child fragment of the current screen, so the probe gives
        // null until the editor is current and that child exists.
        TemplatePreferences preferences = waitFor(() -> MainActivity.current_screen instanceof ScreenTemplateEditor
                ? (TemplatePreferences) MainActivity.current_screen.getChildFragmentManager().findFragmentById(R.id.template_preferences)
                : null, Fragment::isResumed);
        Preference name = preferences.findPreference("preference_key_template_name");
        name.getOnPreferenceChangeListener().onPreferenceChange(name, "Yard and gates");
        Preference pattern = preferences.findPreference("preference_key_template_pattern");
        pattern.getOnPreferenceChangeListener().onPreferenceChange(pattern, "template_four");
        for (int slot = 1; slot <= 3; slot++) {
            // the entries are no channel, then the saved channels by name
            ListPreference channel = (ListPreference) preferences.findPreference("preference_key_template_channel_template_four_" + slot);
            // The entry values in order are no channel then the saved channels, so slot 1 takes
            // the first channel, slot 2 the second and slot 3 the third, matching cam-a, cam-b,
            // cam-c asserted below.
            channel.getOnPreferenceChangeListener().onPreferenceChange(channel, channel.getEntryValues()[slot].toString());
        }

        // Leaving the editor saves the template
        activity.onBackPressed();
        // The same ScreenReview object found earlier is expected to be resumed again once the
        // editor is left.
        waitFor(() -> review, Fragment::isResumed);
        ListView templates = activity.findViewById(R.id.Templates);
        assertEquals(1, templates.getAdapter().getCount());
        // getView with no view to reuse builds a fresh row, used both to read the label and as the
        // clicked view.
        View row = templates.getAdapter().getView(0, null, templates);
        assertEquals("Yard and gates", ((TextView) row.findViewById(R.id.template_item_text)).getText().toString());
        templates.performItemClick(row, 0, templates.getAdapter().getItemId(0));
        // Idling runs the work the click posted, so the template's tiles are in place before they
        // are looked up.
        ShadowLooper.idleMainLooper();

        String[] shown = {"cam-a", "cam-b", "cam-c"};
        for (int slot = 1; slot <= 3; slot++) {
            assertEquals(shown[slot - 1], tile(activity, slot).getChannelId().channel);
        }
        // Slot four was never given a channel, so its container must not hold a VideoView2 as its
        // first child.
        assertFalse(((ViewGroup) activity.findViewById(R.id.template_four_4)).getChildAt(0) instanceof VideoView2);

        VideoView2 parking = tile(activity, 2);
        // Two taps 100 ms apart, each a down and an up 20 ms apart at the same point, make the
        // double tap.
        tap(parking, SystemClock.uptimeMillis());
        tap(parking, SystemClock.uptimeMillis() + 100);
        ShadowLooper.idleMainLooper();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) parking.getParent()).getLayoutParams().width);

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back after the expansion must undo it, seen as the parent's width no longer being
        // MATCH_PARENT.
        assertTrue(((View) parking.getParent()).getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static VideoView2 tile(MainActivity activity, int slot) {
        // Slot ids are found by name at run time because the name is built from the slot number,
        // so slot 2 gives template_four_2.
        int id = activity.getResources().getIdentifier("template_four_" + slot, "id", activity.getPackageName());
        return (VideoView2) ((LinearLayout) activity.findViewById(id)).getChildAt(0);
    }

    private static void tap(View view, long at) {
        // obtain's first two arguments are downTime and eventTime, so both events share the down
        // time and the up comes 20 ms after it, at the same point (10, 10).
        MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
