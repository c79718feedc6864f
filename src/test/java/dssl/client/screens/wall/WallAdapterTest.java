/*
 * Tests WallAdapter's grouped channel list. setUp saves two local servers with their channels in
 * the app's Settings and marks one channel as a favourite in the "FavPrefs" shared preferences.
 * Each test builds an adapter through start, which calls startUpdates and waits in await until the
 * expected names appear; tearDown stops the updates. names reads the adapter's channel list, and
 * await polls it while idling the main looper.
 */
package dssl.client.screens.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import dssl.client.MainActivity;
import dssl.client.TrassirApp;
import dssl.client.db.entity.ChannelModel;
import dssl.client.restful.Channel;
import dssl.client.restful.LocalTrassir;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallAdapterTest {
    /**
     * View types the adapter reports for a group header and for the cell standing in for a
     * collapsed group's hidden channels.
     */
    private static final int HEADER = 0;
    private static final int MORE = 2;

    private Context context;
    private WallAdapter adapter;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings settings = TrassirApp.getInstance().getAppComponent().getSettings();
        MainActivity.settings = settings;
        // Yard gets three channels and Office two.
        addServer(settings, 1, "srv-yard", "Yard server", "Garage", "Gate", "Gate 2");
        addServer(settings, 2, "srv-office", "Office server", "Hall", "Desk");
        Channel garage = settings.getServerChannels("srv-yard").get("Garage");
        // A favourite is keyed by the channel id's getId() and set to true; commit writes it
        // before the adapter reads it.
        context.getSharedPreferences("FavPrefs", Context.MODE_PRIVATE).edit().putBoolean(garage.id.getId(), true).commit();
    }

    @After
    public void tearDown() {
        if (adapter != null)
            adapter.stopUpdates();
    }

    @Test
    public void listsSavedChannelsGroupedByServerWithFavouritesFirst() throws Exception {
        adapter = start(100);

        // "Garage" appears twice, as the favourite and in Yard. Three headers plus six channels
        // give 9 items: header 0 with Garage, header 2 with Desk and Hall, header 5 with Garage,
        // Gate and Gate 2.
        assertEquals(Arrays.asList("Garage", "Desk", "Hall", "Garage", "Gate", "Gate 2"), names(adapter));
        assertEquals(9, adapter.getItemCount());
        assertEquals(HEADER, adapter.getItemViewType(0));
        assertEquals(HEADER, adapter.getItemViewType(2));
        assertEquals(HEADER, adapter.getItemViewType(5));
    }

    @Test
    public void nameFilterKeepsMatchingChannelsOrWholeMatchingGroups() throws Exception {
        adapter = start(100);

        // "gate" matches both channel names; the text "office" matches only the server name, so
        // Office's whole group stays.
        adapter.setNameFilter("gate");
        await(adapter, Arrays.asList("Gate", "Gate 2"));
        assertEquals(Arrays.asList("Gate", "Gate 2"), names(adapter));

        adapter.setNameFilter("office");
        await(adapter, Arrays.asList("Desk", "Hall"));
        assertEquals(Arrays.asList("Desk", "Hall"), names(adapter));
    }

    @Test
    public void collapsedGroupEndsWithMoreCellInsteadOfItsLastChannels() throws Exception {
        // Favourites take 2 cells, Office 3 and Yard 3 (header, Garage, more), so there are 8 in
        // total and the more cell sits at position 7.
        adapter = start(2);

        // Yard holds 3 channels: one cell, then the "more" cell; every channel stays in the list
        assertEquals(8, adapter.getItemCount());
        assertEquals(MORE, adapter.getItemViewType(7));
        assertEquals(6, adapter.getChannelList().size());
    }

    private WallAdapter start(int maxItemsInGroup) throws InterruptedException {
        WallAdapter wall = new WallAdapter(context, null, maxItemsInGroup);
        wall.startUpdates();
        // Waits for the full, unfiltered list that every test starts from.
        await(wall, Arrays.asList("Garage", "Desk", "Hall", "Garage", "Gate", "Gate 2"));
        return wall;
    }

    private static void addServer(Settings settings, int localId, String guid, String name, String... channelNames) throws Exception {
        LocalTrassir server = new LocalTrassir(new JSONObject()
                .put("id", localId).put("server_id", guid).put("name", name).put("enable", true));
        settings.addServer(server);

        Server.Channels channels = new Server.Channels();
        for (String channelName : channelNames) {
            // Each channel uses its name as its id as well; the guid links it to the server just
            // added.
            Channel channel = new Channel(new ChannelModel(channelName, channelName, ChannelModel.FROM_LOCAL_TRASSIR, true, true,
                    "h264", "", "", guid, "", "ORIGINAL", 0f, false, false, false, 0));
            channels.put(channel.id.getChannelId(), channel);
        }
        settings.setServerChannels(guid, channels);
    }

    /**
     * The wall collects on an io thread and builds its list on another, then swaps it in on the
     * main thread.
     */
    private static void await(WallAdapter wall, List<String> channelNames) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds, then returns even without a match and
        // leaves the assertion after it to fail.
        for (int i = 0; i < 200 && !names(wall).equals(channelNames); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(WallAdapter wall) {
        List<String> names = new ArrayList<>();
        for (Channel channel : wall.getChannelList())
            names.add(channel.name);
        return names;
    }
}
