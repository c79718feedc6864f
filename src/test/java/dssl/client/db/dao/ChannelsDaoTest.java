/*
 * Checks on a new in-memory MainDatabase that saving cloud camera channels replaces the earlier
 * cloud set and leaves channels of other origins in place. Main-thread queries are allowed so the
 * DAO can be called straight from the test.
 */
package dssl.client.db.dao;

import static org.junit.Assert.assertEquals;

import androidx.room.Room;

import dssl.client.db.MainDatabase;
import dssl.client.db.entity.ChannelModel;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsDaoTest {
    /**
     * JUnit creates one instance per test, so each test starts from its own empty database, which
     * tearDown closes.
     */
    private final MainDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MainDatabase.class)
            .allowMainThreadQueries().build();

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void savedCloudCameraChannelsReplaceThePreviousSet() {
        ChannelsDao dao = db.getChannelsDao();
        // The local channel is the control. It must outlive both cloud saves, which is why getAll
        // expects two rows: this one and channel c.
        dao.insert(channel("local", "server", ChannelModel.FROM_LOCAL_TRASSIR));
        dao.saveCloudCameraChannels(Arrays.asList(channel("a", "cloud", ChannelModel.FROM_CLOUD_CAMERA),
                channel("b", "cloud", ChannelModel.FROM_CLOUD_CAMERA)));

        dao.saveCloudCameraChannels(Arrays.asList(channel("c", "cloud", ChannelModel.FROM_CLOUD_CAMERA)));

        List<ChannelModel> cloudChannels = dao.getCloudCameraChannels().blockingGet();
        assertEquals(1, cloudChannels.size());
        assertEquals("c", cloudChannels.get(0).getGuid());
        assertEquals(2, dao.getAll().blockingGet().size());
    }

    private static ChannelModel channel(String guid, String serverGuid, int origin) {
        return new ChannelModel(guid, "name", origin, true, false, "h264", "remote", "parent", serverGuid, "remote-guid",
                "ORIGINAL", 1.5f, false, false, false, 0);
    }
}
