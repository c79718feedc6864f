/*
 * Exercises AlarmsDao on an in-memory AlarmsDatabase. Alarms inserted as cloud models are read
 * back by category with their contents, and pending status updates, single or batch, show in the
 * alarm view before they are written to the alarms table. The DAO's suspend functions are called
 * from Java through await, which hands each call the Continuation of a runBlocking coroutine.
 * Every test starts from the two categories set up in setUp, where category 1 already holds alarm
 * 10.
 */
package dssl.client.db.dao.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import androidx.room.Room;
import androidx.room.paging.LimitOffsetDataSource;

import dssl.client.db.AlarmsDatabase;
import dssl.client.db.data.alarms.Alarm;
import dssl.client.db.data.alarms.AlarmReviewInfo;
import dssl.client.db.data.alarms.PendingAlarmBatchUpdateFilter;
import dssl.client.db.entity.alarms.ImageContentEntity;
import dssl.client.db.entity.alarms.ThumbnailContentEntity;
import dssl.client.models.AlarmContent;
import dssl.client.models.AlarmModel;
import dssl.client.models.AlarmStatus;
import dssl.client.models.CategoryModel;
import dssl.client.models.ImageContent;
import dssl.client.models.P2PChannelContent;
import dssl.client.models.TrassirChannelContent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmsDaoTest {
    private AlarmsDatabase db;
    private AlarmsDao dao;

    @Before
    public void setUp() throws Exception {
        // Recreated for each test, so categories and alarms never pass between tests. Main-thread
        // queries let runBlocking call the DAO on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlarmsDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.getAlarmsDao();
        // Category 1 arrives with its last alarm, as in the cloud's initial answer
        await(c -> dao.replaceCategories(Arrays.asList(
                new CategoryModel(1, "Doors", null, 1, 1, alarm(10, 1, 100, false)),
                new CategoryModel(2, "Windows", null, 0, 0, null)), c));
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void alarmsFromCloudAreReadBackByCategoryWithContents() throws Exception {
        await(c -> dao.insertAlarms(Arrays.asList(
                alarm(11, 1, 200, true,
                        new ImageContent("img", "preview", "image", "thumb"),
                        new TrassirChannelContent("tr", null, "tr-thumb", "Gate", "ch1", "srv1"),
                        new P2PChannelContent("p2p", null, "p2p-thumb", "Hall", "ch2", null)),
                alarm(20, 2, 300, false),
                alarm(30, 99, 400, false)), c));

        // The paging source is cast to Room's LimitOffsetDataSource so a page can be loaded
        // synchronously. Of the first ten rows, category 1 has two, alarm 11 (created at 200)
        // before alarm 10 (created at 100), so the newest comes first. Alarm 20 belongs to
        // category 2, and alarm 30's category is unknown.
        List<Alarm> alarms = ((LimitOffsetDataSource<Alarm>) dao.getAlarmsForCategory(1).create()).loadRange(0, 10);

        assertEquals(2, alarms.size());
        Alarm latest = alarms.get(0);
        assertEquals(11, latest.getId());
        assertEquals(10, alarms.get(1).getId());
        // Contents come back in groups. Group 0 holds the one image, group 1 is empty for this
        // alarm, and group 2 holds both channel contents, P2P before Trassir.
        List<List<ThumbnailContentEntity>> contents = latest.getContents();
        assertEquals("image", ((ImageContentEntity) contents.get(0).get(0)).getImageUrl());
        assertEquals(0, contents.get(1).size());
        assertEquals("p2p-thumb", contents.get(2).get(0).getThumbnailUrl());
        assertEquals("tr-thumb", contents.get(2).get(1).getThumbnailUrl());
        // An alarm whose category is not stored is skipped
        assertNull(await(c -> dao.getAlarm(30, c)));
    }

    @Test
    public void pendingStatusUpdateShowsInViewUntilApplied() throws Exception {
        // The pending update, stored under the key work, overlays the alarm view. The view reports
        // Confirmed with its reviewer, while the alarms table keeps new until
        // applyPendingAlarmUpdates runs for that key.
        await(c -> dao.addPendingAlarmUpdate(10, "work", AlarmStatus.Confirmed.INSTANCE, new AlarmReviewInfo("operator", 500), c));

        Alarm alarm = await(c -> dao.getAlarm(10, c));
        assertEquals(AlarmStatus.Confirmed.INSTANCE, alarm.getProcessingInfo().getStatus());
        assertEquals("operator", alarm.getProcessingInfo().getReviewInfo().getReviewer());
        assertEquals("new", storedStatus(10));

        await(c -> dao.applyPendingAlarmUpdates("work", c));
        assertEquals("confirmed", storedStatus(10));
    }

    @Test
    public void batchUpdateCoversFilteredAlarmsAndDowngradesForUnconfirmable() throws Exception {
        await(c -> dao.insertAlarms(Arrays.asList(alarm(11, 1, 200, true), alarm(12, 1, 300, true)), c));
        // With this filter on category 1, alarm 10, created unconfirmable, is moved only to Read,
        // and alarm 11 becomes Confirmed. Alarm 12 keeps New, so the batch reaches 10 and 11 but
        // not 12.
        PendingAlarmBatchUpdateFilter filter = new PendingAlarmBatchUpdateFilter(11,
                new HashSet<AlarmStatus>(Arrays.asList(AlarmStatus.New.INSTANCE, AlarmStatus.Read.INSTANCE)));

        await(c -> dao.addPendingAlarmBatchUpdate(1, filter, "batch", AlarmStatus.Confirmed.INSTANCE, new AlarmReviewInfo("operator", 500), c));

        assertEquals(AlarmStatus.Read.INSTANCE, viewStatus(10));
        assertEquals(AlarmStatus.Confirmed.INSTANCE, viewStatus(11));
        assertEquals(AlarmStatus.New.INSTANCE, viewStatus(12));
    }

    /**
     * Reads the status through the alarm view, which takes pending updates into account, unlike
     * storedStatus.
     */
    private AlarmStatus viewStatus(long alarmId) throws InterruptedException {
        Alarm alarm = await(c -> dao.getAlarm(alarmId, c));
        return alarm.getProcessingInfo().getStatus();
    }

    /**
     * Reads the status string written in the alarms table itself, so pending updates do not show
     * here. Callers pass only ids of stored alarms, since moveToFirst's result is not checked.
     */
    private String storedStatus(long alarmId) {
        try (Cursor cursor = db.query("SELECT status FROM alarms WHERE id = ?", new Object[]{alarmId})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Builds a cloud AlarmModel in which only the id, the category, the creation time in
     * microseconds, the confirmable flag and the contents vary. With no contents passed, the list
     * is empty.
     */
    private static AlarmModel alarm(long id, long categoryId, long createdMicros, boolean confirmable, AlarmContent... contents) {
        return new AlarmModel(id, categoryId, "account", createdMicros, 0, "device", "Camera", null, "Motion", null,
                confirmable, null, null, null, Arrays.asList(contents));
    }

    /**
     * runBlocking supplies the Continuation, call passes it to the suspend function, and the
     * result is returned once the coroutine completes. For getAlarm on an alarm that was not
     * stored, that result is null.
     */
    private static <T> T await(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> call.invoke(c));
    }
}
