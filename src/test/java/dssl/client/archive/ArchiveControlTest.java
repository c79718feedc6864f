/*
 * Checks under Robolectric how ArchiveControl keeps the archive position. seek passes the date and
 * time to its date-time listeners and sets the current position, a seek with no channel fails its
 * handler, and a saved position comes back only once. The date is given in microseconds and the
 * time as seconds into the day.
 */
package dssl.client.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveControlTest {

    /**
     * Filled by the listener below. JUnit builds a new instance for each test, so each test starts
     * with empty lists.
     */
    private final List<Long> dates = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final ArchiveListener.DateTimeListener listener = new ArchiveListener.DateTimeListener() {
        @Override
        public void onChangeDate(long date) {
            dates.add(date);
        }

        @Override
        public void onChangeTime(long time) {
            times.add(time);
        }
    };

    private ArchiveControl control;

    @Before
    public void setUp() {
        control = new ArchiveControl(new Connection());
        control.addArchiveDateTimeListener(listener);
    }

    @After
    public void tearDown() {
        control.removeArchiveDateTimeListener(listener);
    }

    /**
     * The calendar picks 14 March 2021 (local midnight, microseconds) and 01:02:03.
     */
    @Test
    public void pickedDateAndTimeBecomeTheSoughtPositionAndReachTheListeners() {
        // Local midnight in milliseconds, times 1000 for microseconds.
        long date = new GregorianCalendar(2021, Calendar.MARCH, 14).getTimeInMillis() * 1000L;
        // 1 h 2 min 3 s as seconds into the day: 3723.
        long time = 3600 + 2 * 60 + 3;

        control.seek(date, time, null);

        assertEquals(Collections.singletonList(date), dates);
        assertEquals(Collections.singletonList(time), times);
        // The position is the date plus the seconds times one million.
        assertEquals(date + time * 1000000L, control.getCurrentTimeInMicros());
        // Converting the time of day uses the current date, so it gives back the same position.
        assertEquals(control.getCurrentTimeInMicros(), control.convertTimeInDayToMicros(time));
        assertEquals("14-03-2021", CalendarUtils.getDateFromMicros(control.getCurrentTimeInMicros()));
    }

    @Test
    public void seekWithoutConnectionToTheChannelFailsItsHandlerAndKeepsThePosition() {
        long date = new GregorianCalendar(2021, Calendar.MARCH, 14).getTimeInMillis() * 1000L;
        final List<Response> failures = new ArrayList<>();

        // The control's Connection is new and has no channel open, so the handler's failed is
        // expected at once.
        control.seek(date, 60, new JsonResponseHandler() {
            @Override
            public void failed(Response response) {
                failures.add(response);
            }
        });

        assertEquals(1, failures.size());
        assertNotNull(failures.get(0).error_result);
        // The time is still taken and sent to the listeners although the seek fails.
        assertEquals(60, control.getCurrentTime());
        assertEquals(Collections.singletonList(60L), times);
    }

    /**
     * A position kept while the archive was open is sought once when the stream is back.
     */
    @Test
    public void savedPositionIsRestoredOnceAndOnlyWhenAnArchiveWasOpen() {
        long date = new GregorianCalendar(2021, Calendar.MARCH, 14).getTimeInMillis() * 1000L;
        control.setCurrentDate(date);
        control.setCurrentTime(100);
        // Without a token nothing is saved.
        assertEquals(false, control.savePosIfNeeded());

        control.setToken("token-1");
        assertEquals(true, control.savePosIfNeeded());
        // Moved after the save, so the restore below has something to undo.
        control.setCurrentTime(500);

        assertEquals(true, control.restorePosition());
        assertEquals(100, control.getCurrentTime());
        // The saved position is used once; a second call finds nothing.
        assertEquals(false, control.restorePosition());
    }
}
