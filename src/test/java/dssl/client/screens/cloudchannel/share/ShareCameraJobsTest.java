/*
 * Runs ShareCameraPresenter against a CloudStandIn holding two accounts: the signed-in owner and a
 * guest to share with. The view stub mirrors the guest list into a map, which is cleared when the
 * presenter discards the list and filled as users are added. The test shares cam-dev-1, reads the
 * rights the server recorded for owner, guest and device, and waits until the refreshed guest list
 * reaches the view. It then edits the rights and waits for SOUND to become 1, checking that
 * VIEW_ARCHIVE stays 1.
 */
package dssl.client.screens.cloudchannel.share;

import static dssl.client.jobs.RunningApp.cloudChannel;
import static dssl.client.jobs.RunningApp.finishMain;
import static dssl.client.jobs.RunningApp.startInCloud;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.gson.JsonObject;

import dssl.client.MainActivity;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.standin.CloudStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Sharing a cloud camera with another account and editing the guest's rights, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
// the stand-ins serve TLS through the JDK, whose key exchange groups Conscrypt cannot set up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareCameraJobsTest {

    private final CloudStandIn standIn = new CloudStandIn();

    @After
    public void tearDown() {
        finishMain();
        standIn.stop();
    }

    @Test
    public void sharedGuestGetsTheChosenRightsAndTheirEdits() throws Exception {
        // The screen fields are static on MainActivity, so they are cleared here before the app
        // starts.
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        standIn.addUser("user@example.com", "pass-1");
        standIn.addUser("guest@example.com", "pass-2");
        standIn.addCamera("user@example.com", "cam-dev-1", "Porch", "PushCamera").addChannel("p1", "Porch");
        int port = standIn.start(0);
        startInCloud(port, "user@example.com", "pass-1", "cam-dev-1");
        Cloud cloud = Cloud.getInstance();

        ChannelId porch = cloudChannel("cam-dev-1", "p1");
        Bundle bundle = new Bundle();
        bundle.putParcelable("channel_id", porch);
        bundle.putSerializable("paid_channel", false);
        Map<String, String> guests = new HashMap<>();
        ShareCameraContracts.IView view = new ShareCameraContracts.IView() {
            @Override public void finalizeEditGuestList() { }
            @Override public void discardAllUsersFromGuestList() { guests.clear(); }
            @Override public void addUserToGuestList(String account, String rights) { guests.put(account, rights); }
            @Override public void pushMessage(String message) { }
        };
        ShareCameraPresenter presenter = new ShareCameraPresenter(view, new CloudDataLayerDoorway(), cloud, bundle);

        presenter.requestShare("guest@example.com", true, true, false, true, false);
        // grantedRights gives null until the share has been recorded, and waitFor keeps polling
        // past null values, so accepting any non-null record is enough.
        JsonObject granted = waitFor(() -> standIn.grantedRights("user@example.com", "guest@example.com", "cam-dev-1"), r -> true);
        assertEquals(1, granted.get("VIEW").getAsInt());
        assertEquals(1, granted.get("VIEW_ARCHIVE").getAsInt());
        assertEquals(0, granted.get("SOUND").getAsInt());
        assertEquals(0, granted.get("SETUP").getAsInt());
        // after the share the app fetches the guest list again, which the rights edit works from
        // the presenter holds its view weakly, so the wait holds it here, else a GC drops the list
        waitFor(() -> guests.get("guest@example.com"), rights -> view != null);

        // Differs from the share call only in the third flag, now true, and the wait below expects
        // that to appear on the server as SOUND 1.
        presenter.requestEditUserRights("guest@example.com", true, true, true, true, false);
        waitFor(() -> standIn.grantedRights("user@example.com", "guest@example.com", "cam-dev-1").get("SOUND").getAsInt(),
                sound -> sound == 1);
        // Confirms the edit left VIEW_ARCHIVE granted rather than resetting the rights it did not
        // change.
        assertEquals(1, standIn.grantedRights("user@example.com", "guest@example.com", "cam-dev-1").get("VIEW_ARCHIVE").getAsInt());
    }
}
