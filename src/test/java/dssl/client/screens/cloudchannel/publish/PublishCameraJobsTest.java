/*
 * Runs PublishCameraPresenter's publish flow against a CloudStandIn on a local port, with the app
 * started and signed in to it. The presenter's view is a stub whose only effects are capturing the
 * link and iframe text it is handed. The test publishes the channel and waits for a non-empty
 * link. It then checks the publication record CloudStandIn stored, and that both the app's link
 * and its embed code carry that record's link_guid. Finally it unpublishes, waits for is_active to
 * turn false and checks that the guid is unchanged.
 */
package dssl.client.screens.cloudchannel.publish;

import static dssl.client.jobs.RunningApp.cloudChannel;
import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.startInCloud;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;

import dssl.client.MainActivity;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.standin.CloudStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Publishing a cloud channel under a public link, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublishCameraJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so users and cameras added here never
     * carry over between tests.
     */
    private final CloudStandIn standIn = new CloudStandIn();

    @After
    public void tearDown() {
        finishMain();
        standIn.stop();
    }

    @Test
    public void publishingGivesTheCloudsLinkAndUnpublishingKeepsIt() throws Exception {
        // MainActivity's screen fields are static, so they are reset before starting or a previous
        // test's screen would still be current.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("user@example.com", "pass-1");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        // Port 0 lets the server pick any free port; the port it returns is the one the app is
        // then pointed at.
        int port = standIn.start(0);
        // Returns only once Cloud lists cam-dev-1, so the camera is known before the presenter is
        // built.
        startInCloud(port, "user@example.com", "pass-1", "cam-dev-1");
        Cloud cloud = Cloud.getInstance();

        ChannelId porch = cloudChannel("cam-dev-1", "p1");
        Bundle bundle = new Bundle();
        bundle.putParcelable("channel_id", porch);
        AtomicReference<String> link = new AtomicReference<>();
        AtomicReference<String> iframe = new AtomicReference<>();
        PublishCameraContracts.IView view = new PublishCameraContracts.IView() {
            @Override public void setPublishCameraMainSwitch(boolean state) { }
            @Override public void showSharingSettingsView(boolean show) { }
            @Override public void pushPublishingMessage(String text) { }
            @Override public void ready() { }
            @Override public void displayDescription(String title, String description, String additionalText, String additionalLink,
                                                     int resX, int resY, boolean allowArchive, boolean allowAudio) { }
            @Override public void setStateTextError(String text) { }
            @Override public void setStateText(String text) { }
            @Override public void showSaveButton(boolean show) { }
            @Override public void setLinkText(String text) { link.set(text); }
            @Override public void setIFrameText(String text) { iframe.set(text); }
            @Override public void showLinksView(boolean show) { }
        };
        PublishCameraPresenter presenter = new PublishCameraPresenter(view, new CloudDataLayerDoorway(), cloud, bundle);

        // This call turns publishing on; the same call below with its first two flags false turns
        // it off again.
        presenter.requestEditPublishing(true, true, "Porch", "Front door", "", "", 640, 360, false, false);
        // the presenter holds its view weakly, so the wait holds it here, else a GC drops the links
        waitFor(link::get, shown -> view != null && !shown.isEmpty());
        JsonObject page = standIn.publication("p1");
        String guid = page.get("link_guid").getAsString();
        assertTrue(page.get("is_active").getAsBoolean());
        assertEquals("Front door", page.get("description").getAsString());
        // The expected link is built from the cloud's host, the guid taken from the stored record
        // and a lang=en query, so a mismatch in any of the three fails.
        assertEquals("https://" + cloud.getCloudLink() + "/tube/" + guid + "?lang=en", link.get());
        assertTrue(iframe.get().contains("/embed/" + guid + "?"));
        assertTrue(presenter.isChannelAlreadyPublished());

        presenter.requestEditPublishing(false, false, "Porch", "Front door", "", "", 640, 360, false, false);
        // Waits on the server's record rather than on the view, since unpublishing is proven by
        // is_active going false there.
        waitFor(() -> standIn.publication("p1").get("is_active").getAsBoolean(), active -> !active);
        assertEquals(guid, standIn.publication("p1").get("link_guid").getAsString());
    }
}
