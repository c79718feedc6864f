/*
 * Keeps a local position (currentDate, currentTime) for one channel's archive. Commands and seeks
 * set it at once, and state replies from the status poll or the archive_events long poll overwrite
 * it through applyState. Every request goes through send, which finds the channel's server,
 * appends the token and adds a private handler that parses the reply next to the caller's handler.
 * Timeline replies fill a Records object keyed by token and day, which reaches the timeline
 * listeners on the main thread. Updates come either from the events long poll, which a 404 ends
 * for good, or from the state and timeline loops on the main looper.
 */
package dssl.client.archive;

import android.os.Handler;
import android.os.Looper;

import dssl.client.MainActivity;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.Server;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.util.CalendarUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Archive playback of one channel over the server's archive API (archive_command, archive_status,
 * archive_events), all keyed by the archive stream's token.
 * <p>
 * The position is a day and a time: the date is local midnight in microseconds, the time is
 * seconds since that midnight, so date + time * 1000000 is the position in microseconds that the
 * commands carry. Positions the server reports move it and go to the date/time listeners; the
 * day's records go to the timeline listeners.
 */
public class ArchiveControl {

    /**
     * Mirrors the server's state. applyState maps "play" and "seek" to their values and any other
     * non-empty string to STOP_ARCHIVE, while seek() sets SEEK_ARCHIVE before any reply arrives.
     */
    public enum MediaState {
        STOP_ARCHIVE,
        SEEK_ARCHIVE,
        PLAY_ARCHIVE
    }

    /**
     * Scale between timeInDay seconds and positions: time 3600 on a date adds 3 600 000 000
     * microseconds to it.
     */
    private static final long MICROS_IN_SECOND = 1000000L;
    /**
     * Milliseconds between runs of updateStateLoop; each run posts the next one, so only one run
     * is ever queued on the handler.
     */
    private static final long UPDATE_STATE_PERIOD = 1000L;
    private static final long UPDATE_TIMELINE_PERIOD = 30000L;
    /**
     * Pause before the next long poll: 200 ms after a poll that ended normally, 3 s after a failed
     * one or when no server was found.
     */
    private static final long EVENTS_REPEAT_DELAY = 200L;
    private static final long EVENTS_RETRY_DELAY = 3000L;
    /**
     * A gap in the records longer than this, met while playing, is jumped over.
     */
    private static final long LARGE_VOID_SECONDS = 10L;

    /**
     * Changed through setMediaState, which tells the state listener only when the value really
     * changes; checkLargeVoid acts only while it is PLAY_ARCHIVE.
     */
    public volatile MediaState media_state = MediaState.STOP_ARCHIVE;
    /**
     * Playback speed sent with each play command; 1 is real time.
     */
    public volatile float speed = 1f;
    /**
     * When set, the next position the server reports is dropped once: right after the archive is
     * opened it may still be the stream's own start and not the restored position.
     */
    public volatile boolean ignoreTransientTimestamp = false;

    private final Connection connection;
    private final Handler loopHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until setChannelId is called; getServer and getChannel then return null, and every
     * request fails at once through send.
     */
    private volatile ChannelId channelId = null;
    /**
     * Never null; empty means no archive is open, which savePosIfNeeded checks. It is sent with
     * every request and is part of recordsKey.
     */
    private volatile String token = "";

    /**
     * Microseconds at the day's start; currentTime holds whole seconds since then, so the two
     * together give the position.
     */
    private volatile long currentDate;
    private volatile long currentTime;

    /**
     * One-shot saved position: savePosIfNeeded fills it and restorePosition consumes it, both
     * under this object's lock.
     */
    private boolean hasSavedPosition = false;
    private long savedDate = 0;
    private long savedTime = 0;

    /**
     * Set by ignoreUpdateEventsWhileOpenArchive and cleared in CommandHandler.complete; while set,
     * applyState still applies the reported state but drops the position.
     */
    private volatile boolean ignoreUpdateEvents = false;
    /**
     * The last "to" given to play, reused by play(handler) so a resumed playback keeps the same
     * stop point.
     */
    private volatile long playUntil = 0;
    /**
     * Start of the next record that was last reported as a gap end, so one gap is reported only
     * once; seek resets it to -1.
     */
    private long lastLargeVoidEnd = -1;

    /**
     * Replaced, never cleared in place, under this object's lock; recordsKey ("token@day") tells
     * applyTimeline whether a reply belongs to the same Records.
     */
    private Records records = new Records();
    private String recordsKey = "";
    private ExtractArchiveRecords extractor = null;

    /**
     * Bumped by every start and stop of the events poll; a handler or scheduled retry holding an
     * older value finds a mismatch and does nothing.
     */
    private int eventsGeneration = 0;
    private boolean eventsRunning = false;
    private HttpsRequest eventsRequest = null;

    /**
     * Single listeners replaced by their setters; methods read each into a local first so a
     * concurrent setter cannot null it mid-use.
     */
    private ArchiveListener.LargeVoidListener largeVoidListener = null;
    private ArchiveListener.StateListener stateListener = null;
    private ArchiveListener.FeatureListener featureListener = null;

    /**
     * Hands the records the extractor decodes to every timeline listener.
     */
    private final ArchiveListener.TimelineListener recordsDispatcher = new ArchiveListener.TimelineListener() {
        @Override
        public void onChangeIntervals(ArrayList<Interval> intervals) {
            // Iterating a copy lets a listener add or remove itself during the callback without
            // breaking the loop.
            for (ArchiveListener.TimelineListener listener : copy(ArchiveListener.TimelineListener.Companion.getListeners())) {
                listener.onChangeIntervals(intervals);
            }
        }

        @Override
        public void onChangeRecords(Records changed) {
            for (ArchiveListener.TimelineListener listener : copy(ArchiveListener.TimelineListener.Companion.getListeners())) {
                listener.onChangeRecords(changed);
            }
        }
    };

    /**
     * Asks for the state, then reposts itself; because it runs on the main looper, stopUpdateState
     * only has to remove the queued run.
     */
    private final Runnable updateStateLoop = new Runnable() {
        @Override
        public void run() {
            state(null);
            loopHandler.postDelayed(this, UPDATE_STATE_PERIOD);
        }
    };

    private final Runnable updateTimelineLoop = new Runnable() {
        @Override
        public void run() {
            // The timeline is asked for the current day only; replies for another day are dropped
            // in applyTimeline.
            timeline(null);
            loopHandler.postDelayed(this, UPDATE_TIMELINE_PERIOD);
        }
    };

    public ArchiveControl(Connection connection) {
        this.connection = connection;
        // A new control stands at the current moment of today until a position is set or reported.
        long now = System.currentTimeMillis();
        // If the utility returns the local midnight, then at 14:30:15 local time currentTime
        // becomes 14*3600 + 30*60 + 15 = 52215.
        currentDate = TimeUnit.MILLISECONDS.toMicros(CalendarUtils.getDateInMillisFromTimeInMillis(now));
        currentTime = TimeUnit.MICROSECONDS.toSeconds(TimeUnit.MILLISECONDS.toMicros(now) - currentDate);
    }

    //region position

    public void setChannelId(ChannelId channelId) {
        this.channelId = channelId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // Null is stored as empty, so the isEmpty checks and the token= parameter never see null.
        this.token = token == null ? "" : token;
    }

    public long getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(long date) {
        currentDate = date;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long time) {
        currentTime = time;
    }

    /**
     * The position in microseconds, whatever the name says: callers divide it by 1000 for a Date.
     */
    public long getCurrentTimeInMicros() {
        return convertTimeInDayToMicros(currentTime);
    }

    /**
     * Seconds of the current day as a position in microseconds.
     */
    public long convertTimeInDayToMicros(long timeInDay) {
        // Example: date D and timeInDay 90 give D + 90 000 000 microseconds.
        return currentDate + timeInDay * MICROS_IN_SECOND;
    }

    /**
     * Seconds of the current day as the local wall-clock time written as UTC, in microseconds: the
     * form of server timestamps that ScreenArchive turns back by removing the zone offset.
     */
    public long convertLocalTimeInDayToMicros(long timeInDay) {
        // getRawOffset ignores daylight saving, so in UTC+3 this always adds 10 800 000 000
        // microseconds, whatever the season.
        return convertTimeInDayToMicros(timeInDay) + TimeUnit.MILLISECONDS.toMicros(TimeZone.getDefault().getRawOffset());
    }

    /**
     * Remembers the current position under the server's key, where the next archive stream of that
     * server starts from.
     */
    public void addTimeToArchHash() {
        Server server = getServer();
        if (server == null) return;
        // Cloud cameras are keyed by their user and other servers by name; the stored value is the
        // position in microseconds.
        String key = server instanceof CloudCamera ? server.user : server.name;
        MainActivity.screen_history.archServerTime.put(key, getCurrentTimeInMicros());
    }

    /**
     * Keeps the position of an opened archive for restorePosition. Returns false when no archive is
     * open (no token), so the caller keeps the position itself.
     */
    public synchronized boolean savePosIfNeeded() {
        // Without a token there is nothing to restore into, so the position is not kept and the
        // caller is told so.
        if (token.isEmpty()) return false;
        savedDate = currentDate;
        savedTime = currentTime;
        hasSavedPosition = true;
        return true;
    }

    /**
     * Seeks to the position kept by savePosIfNeeded, once. Returns false when none is kept.
     */
    public boolean restorePosition() {
        long date;
        long time;
        // Reading and clearing under the lock lets only one caller restore a kept position; the
        // seek itself runs outside the lock.
        synchronized (this) {
            if (!hasSavedPosition) return false;
            hasSavedPosition = false;
            date = savedDate;
            time = savedTime;
        }
        seek(date, time, null);
        return true;
    }

    /**
     * Days with records, as "yyyy-MM-dd", come from calendar().
     */
    public boolean hasArchiveInDate(String day) {
        Channel channel = getChannel();
        // With no channel set or found, every day reads as having no archive.
        return channel != null && channel.getArchiveDays().contains(day);
    }

    //endregion

    //region commands

    public void seek(JsonResponseHandler handler) {
        // Re-sends the current position, for example to re-sync the server with what the listeners
        // already show.
        seek(currentDate, currentTime, handler);
    }

    public void seek(long timeInDay, JsonResponseHandler handler) {
        seek(currentDate, timeInDay, handler);
    }

    /**
     * Moves to the day and time picked, tells the date and time listeners at once and asks the
     * server to seek there. The day's records are asked for when the seek is done.
     */
    public void seek(long date, long timeInDay, JsonResponseHandler handler) {
        // The position and state change before the server answers, so listeners move at once even
        // if the command later fails.
        currentDate = date;
        currentTime = timeInDay;
        // A seek forgets the last reported gap, so the same gap can be announced again after
        // seeking back into it.
        lastLargeVoidEnd = -1;
        setMediaState(MediaState.SEEK_ARCHIVE);
        notifyDate(date);
        notifyTime(timeInDay);

        // Example: date D and timeInDay 3600 send "timestamp=" followed by D + 3 600 000 000.
        // CommandHandler(true) asks for the day's records when the reply is handled.
        command("seek", "timestamp=" + convertTimeInDayToMicros(timeInDay), new CommandHandler(true), handler);
    }

    public void play(JsonResponseHandler handler) {
        // from 0 leaves out the "from" parameter, so playback resumes at the server's current
        // position, with the previous stop point kept.
        play(0, playUntil, handler);
    }

    /**
     * @param from position in microseconds to play from, 0 for the current one.
     * @param to position in microseconds to stop at, 0 for none.
     */
    public void play(long from, long to, JsonResponseHandler handler) {
        playUntil = to;
        // Float concatenation gives "1.0" for real time and "0.5" for half speed; play(0, 0) sends
        // only "speed=1.0".
        String params = "speed=" + speed;
        if (from > 0) params += "&from=" + from;
        if (to > 0) params += "&to=" + to;
        command("play", params, new CommandHandler(false), handler);
    }

    public void stop(JsonResponseHandler handler) {
        command("stop", null, new CommandHandler(false), handler);
    }

    public void nextFrame(JsonResponseHandler handler) {
        command("next_frame", null, new CommandHandler(false), handler);
    }

    public void prevFrame(JsonResponseHandler handler) {
        command("prev_frame", null, new CommandHandler(false), handler);
    }

    public void nextRecord(JsonResponseHandler handler) {
        command("next_record", null, new CommandHandler(false), handler);
    }

    public void prevRecord(JsonResponseHandler handler) {
        command("prev_record", null, new CommandHandler(false), handler);
    }

    public void state(JsonResponseHandler handler) {
        // Status requests skip the per-channel queue and the commandWillBeSend notice that
        // commands get.
        status("state", null, new StatusHandler(), handler);
    }

    public void timeline(JsonResponseHandler handler) {
        status("timeline", "date=" + CalendarUtils.convertToDate(currentDate), new TimelineHandler(), handler);
    }

    public void calendar(JsonResponseHandler handler) {
        // The days go to channel.setArchiveDays, which hasArchiveInDate reads.
        status("calendar", null, new CalendarHandler(), handler);
    }

    //endregion

    //region update loops

    /**
     * Long-polls archive_events while the token lasts. A server without it answers 404: the feature
     * listener is told, and the caller polls state and timeline instead.
     */
    public synchronized void startUpdateEvents() {
        // A second start while running does nothing. A new generation is opened before the first
        // poll, and an immediate timeline request fills the records without waiting for an event.
        if (eventsRunning) return;
        eventsRunning = true;
        ++eventsGeneration;
        requestEvents(eventsGeneration);
        timeline(null);
    }

    public synchronized void stopUpdateEvents() {
        // The generation bump makes the pending reset-scheduled poll return at once; the running
        // request is cancelled as well.
        eventsRunning = false;
        ++eventsGeneration;
        if (eventsRequest != null) {
            eventsRequest.cancel();
            eventsRequest = null;
        }
    }

    /**
     * Position updates are dropped until the next command is done, so an archive being opened
     * does not overwrite the position that is about to be sought.
     */
    public void ignoreUpdateEventsWhileOpenArchive() {
        ignoreUpdateEvents = true;
    }

    public void startUpdateState() {
        // Removing first keeps repeated starts from queueing two loops.
        loopHandler.removeCallbacks(updateStateLoop);
        loopHandler.post(updateStateLoop);
    }

    public void stopUpdateState() {
        loopHandler.removeCallbacks(updateStateLoop);
    }

    public void startUpdateTimeline() {
        loopHandler.removeCallbacks(updateTimelineLoop);
        loopHandler.post(updateTimelineLoop);
    }

    public void stopUpdateTimeline() {
        loopHandler.removeCallbacks(updateTimelineLoop);
    }

    public synchronized void startTimelineExtractor() {
        // Starting twice keeps the running extractor.
        if (extractor != null) return;
        extractor = new ExtractArchiveRecords("ArchiveTimelineExtractor");
        extractor.start();
    }

    public synchronized void stopTimelineExtractor() {
        if (extractor == null) return;
        // A cancelled extractor is dropped; the next start creates a new one.
        extractor.cancel();
        extractor = null;
    }

    /**
     * Forgets the records, e.g. when the stream changes between the server's and the camera's
     * archive: the next timeline reply fills new ones.
     */
    public synchronized void resetTimeline() {
        // A timeline extraction already running still writes into the old Records object, which
        // nothing reads any more.
        records = new Records();
        recordsKey = "";
    }

    //endregion

    //region listeners

    public void addArchiveTimelineListener(ArchiveListener.TimelineListener listener) {
        List<ArchiveListener.TimelineListener> listeners = ArchiveListener.TimelineListener.Companion.getListeners();
        // Locks the list itself, the same monitor copy() takes, so a copy never sees a
        // half-finished add; a listener added twice is kept once.
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void removeArchiveTimelineListener(ArchiveListener.TimelineListener listener) {
        ArchiveListener.TimelineListener.Companion.getListeners().remove(listener);
    }

    public void addArchiveDateTimeListener(ArchiveListener.DateTimeListener listener) {
        List<ArchiveListener.DateTimeListener> listeners = ArchiveListener.DateTimeListener.Companion.getListeners();
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void removeArchiveDateTimeListener(ArchiveListener.DateTimeListener listener) {
        ArchiveListener.DateTimeListener.Companion.getListeners().remove(listener);
    }

    public void setArchiveLargeVoidListener(ArchiveListener.LargeVoidListener listener) {
        largeVoidListener = listener;
    }

    public void setArchiveStateListener(ArchiveListener.StateListener listener) {
        stateListener = listener;
    }

    public void setArchiveFeatureListener(ArchiveListener.FeatureListener listener) {
        featureListener = listener;
    }

    //endregion

    //region internals

    private Server getServer() {
        ChannelId id = channelId;
        // No channel id means no server; callers treat null as no connection.
        return id == null ? null : MainActivity.settings.getStrongConnection(id, false);
    }

    private Channel getChannel() {
        ChannelId id = channelId;
        return id == null ? null : MainActivity.settings.getLiveOrLostChannel(id);
    }

    private void command(String command, String params, JsonResponseHandler own, JsonResponseHandler handler) {
        // Example: command("seek", "timestamp=5", ...) sends "command=seek&timestamp=5"; a null
        // params adds nothing.
        String data = "command=" + command + (params == null ? "" : "&" + params);
        HttpsRequest request = send(Connection.ARCHIVE_COMMAND_URL, data, own, handler);
        if (request == null) return;
        // Commands of one channel go one after another, so a play never overtakes its seek.
        request.setQueueName("Archive " + channelId);
        // commandWillBeSend goes out just before execute; CommandHandler.reset sends the matching
        // commandDidSended.
        ArchiveListener.StateListener listener = stateListener;
        if (listener != null) listener.commandWillBeSend();
        request.execute();
    }

    private void status(String type, String params, JsonResponseHandler own, JsonResponseHandler handler) {
        // Example: state(null) sends "type=state" after the token.
        HttpsRequest request = send(Connection.ARCHIVE_STATUS_URL, "type=" + type + (params == null ? "" : "&" + params), own, handler);
        if (request != null) request.execute();
    }

    /**
     * Prepares a GET with the token; the caller executes it. Without a connection to the channel's
     * server the handler fails at once and null is returned.
     */
    private HttpsRequest send(String url, String params, JsonResponseHandler own, JsonResponseHandler handler) {
        Server server = getServer();
        if (server == null) {
            // Only the caller's handler hears of the failure; the private handler is never called,
            // so no state is applied and CommandHandler.complete does not run.
            connection.sendErrorMessageToHandler(null, new Exception("No connection to the archive of " + channelId), handler);
            return null;
        }
        HttpsRequest request = Connection.makeJsonHttpsRequest(server);
        request.renewExpiredSesion(true);
        // Manual executing keeps the request from starting until the caller has set a queue name
        // and runs execute.
        request.setManualExecuting();
        request.addHandler(own);
        request.addHandler(handler);
        // Every request starts with the token, for example "token=abc&command=stop".
        request.get(url, "token=" + token + (params == null ? "" : "&" + params));
        return request;
    }

    private synchronized void requestEvents(int generation) {
        // A stale generation or a stopped poll issues nothing, which ends every older chain of
        // retries.
        if (!eventsRunning || generation != eventsGeneration) return;
        eventsRequest = send(Connection.ARCHIVE_EVENTS_URL, null, new EventsHandler(generation), null);
        if (eventsRequest != null) {
            eventsRequest.execute();
        } else {
            // With no server the same generation retries after 3 s, until a server appears or the
            // poll is stopped.
            loopHandler.postDelayed(() -> requestEvents(generation), EVENTS_RETRY_DELAY);
        }
    }

    private static JSONObject parse(Response response) throws Exception {
        JSONObject json = new JSONObject(response.received_string);
        // A reply without the success attribute counts as success, because the default passed to
        // optInt is the success value itself.
        if (json.optInt(Response.ATTRIBUTE_SUCCESS, Response.SUCCESS_VALUE) != Response.SUCCESS_VALUE) {
            // The thrown exception is caught by each handler and stored as the response's
            // error_result.
            throw new Exception("Archive request refused: " + json.optString(Response.ATTRIBUTE_ERROR_CODE));
        }
        return json;
    }

    /**
     * Applies a state reply: {"state": "play"|"seek"|"stop", "timestamp": microseconds}. Both fields
     * are optional.
     */
    private void applyState(JSONObject json) {
        String state = json.optString("state", "");
        // An empty or missing state keeps the current media state.
        if (!state.isEmpty()) {
            setMediaState("play".equals(state) ? MediaState.PLAY_ARCHIVE
                    : "seek".equals(state) ? MediaState.SEEK_ARCHIVE : MediaState.STOP_ARCHIVE);
        }

        long timestamp = json.optLong("timestamp", 0);
        // A missing or non-positive timestamp and the blocked phase after opening an archive both
        // leave the position alone; the state above is still applied.
        if (timestamp <= 0 || ignoreUpdateEvents) return;
        // Consumed on first use: only the first reported position after the flag is set is
        // dropped.
        if (ignoreTransientTimestamp) {
            ignoreTransientTimestamp = false;
            return;
        }

        // The timestamp is split into the day start and whole seconds. Example: a timestamp of the
        // day start plus 3 723 500 000 gives time 3723, and the half second is dropped.
        long date = TimeUnit.MILLISECONDS.toMicros(CalendarUtils.getDateInMillisFromTimeInMillis(timestamp / 1000));
        long time = TimeUnit.MICROSECONDS.toSeconds(timestamp - date);
        // Compared before assignment; a new day triggers a date notice and a timeline request for
        // that day.
        boolean dayChanged = date != currentDate;
        currentDate = date;
        currentTime = time;

        Channel channel = getChannel();
        // Marks the timestamp's day as having archive on the channel.
        if (channel != null) channel.addArchiveDay(timestamp);

        if (dayChanged) {
            notifyDate(date);
            timeline(null);
        }
        notifyTime(time);
        // Checked after listeners get the time, so a jump always follows the normal time update.
        checkLargeVoid(time);
    }

    private void setMediaState(MediaState state) {
        // Repeated replies with the same state notify nobody.
        if (media_state == state) return;
        media_state = state;
        ArchiveListener.StateListener listener = stateListener;
        if (listener == null) return;
        // The listener captured above is used, so a later setter does not change which listener
        // this post reaches.
        MainActivity.runOnMainThread(() -> {
            switch (state) {
                case PLAY_ARCHIVE: listener.onPlaying(); break;
                case SEEK_ARCHIVE: listener.onSeeking(); break;
                default: listener.onStopped(); break;
            }
        });
    }

    /**
     * While playing into a long gap of the day's records, the listener is told once where the next
     * record begins, so playback can go on from there.
     */
    private void checkLargeVoid(long time) {
        ArchiveListener.LargeVoidListener listener = largeVoidListener;
        // Gaps only matter while playing; seeking and stopped states never trigger a jump.
        if (listener == null || media_state != MediaState.PLAY_ARCHIVE) return;
        Records dayRecords;
        // Records is replaced under this lock by applyTimeline and resetTimeline, so the reference
        // is read under it too.
        synchronized (this) {
            dayRecords = records;
        }
        if (dayRecords.hasRecordAtTime(time)) return;
        long next = dayRecords.getRightRecordPositionFromTime(time);
        // Example: at time 100 with the next record at 115 the gap is 15 > 10, so it is reported
        // once; with the next record at 108 it is ignored. A negative value means no later record.
        if (next < 0 || next - time <= LARGE_VOID_SECONDS || next == lastLargeVoidEnd) return;
        lastLargeVoidEnd = next;
        // The listener receives the gap's end as a position in microseconds.
        long position = convertTimeInDayToMicros(next);
        MainActivity.runOnMainThread(() -> listener.onLargeVoidStart(position));
    }

    /**
     * Applies a timeline reply: {"date": "yyyy-MM-dd", "records": hex, two characters a byte, one
     * bit a second, "activities": one hex level a recorded second, "sound": one 0/1 a recorded
     * second}. A reply for another day than the current one is dropped.
     */
    private void applyTimeline(JSONObject json) {
        // A reply without a date is taken as the current day.
        String day = json.optString("date", CalendarUtils.convertToDate(currentDate));
        if (!day.equals(CalendarUtils.convertToDate(currentDate))) return;
        String hex = json.optString("records", "");

        Records target;
        ExtractArchiveRecords running;
        // Same token and day reuse the Records object, so activities are updated in place; a new
        // stream or day starts empty.
        String key = token + "@" + day;
        synchronized (this) {
            if (!key.equals(recordsKey)) {
                records = new Records();
                recordsKey = key;
            }
            target = records;
            running = extractor;
        }
        target.setActivities(json.optString("activities", ""));
        target.setSoundActivities(json.optString("sound", ""));

        // An empty day has nothing to decode; its empty records are handed on at once.
        if (running != null && !hex.isEmpty()) {
            // Non-empty bits are decoded by the background extractor, which receives the key and
            // target together with the dispatcher for the result.
            running.extract(hex, key, recordsDispatcher, target);
            return;
        }
        // Inline decoding, two hex digits per byte; an odd last digit is ignored. Example: "80"
        // gives Integer 128, and byteValue stores -128.
        for (int i = 0; i < hex.length() / 2; i++) {
            target.set(i, Integer.decode("0x" + hex.charAt(i * 2) + hex.charAt(i * 2 + 1)).byteValue());
        }
        // Listeners are always called on the main thread, even when the reply was handled
        // elsewhere.
        MainActivity.runOnMainThread(() -> recordsDispatcher.onChangeRecords(target));
    }

    private void notifyDate(long date) {
        MainActivity.runOnMainThread(() -> {
            for (ArchiveListener.DateTimeListener listener : copy(ArchiveListener.DateTimeListener.Companion.getListeners())) {
                listener.onChangeDate(date);
            }
        });
    }

    private void notifyTime(long time) {
        MainActivity.runOnMainThread(() -> {
            for (ArchiveListener.DateTimeListener listener : copy(ArchiveListener.DateTimeListener.Companion.getListeners())) {
                listener.onChangeTime(time);
            }
        });
    }

    private static <T> List<T> copy(List<T> listeners) {
        // Same lock as the add methods, so the snapshot is consistent.
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Handler for all commands: applies the state in the reply, lifts the post-open block and
     * reports the end of the command.
     */
    private class CommandHandler extends JsonResponseHandler {
        private final boolean seek;

        CommandHandler(boolean seek) {
            this.seek = seek;
        }

        @Override
        public void process(Response response) {
            try {
                applyState(parse(response));
            } catch (Exception e) {
                // Parse errors become the response's error_result instead of escaping the handler.
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response) {
            // Lifts the block set by ignoreUpdateEventsWhileOpenArchive once the first command
            // after opening has been handled.
            ignoreUpdateEvents = false;
            // The day's records follow each seek, also to the same day, so a picker waiting for
            // them gets them.
            if (seek) timeline(null);
        }

        @Override
        public void reset(Response response) {
            ArchiveListener.StateListener listener = stateListener;
            // Paired with commandWillBeSend in command().
            if (listener != null) listener.commandDidSended();
        }
    }

    private class StatusHandler extends JsonResponseHandler {
        @Override
        public void process(Response response) {
            try {
                // Polled state replies are applied the same way as command replies.
                applyState(parse(response));
            } catch (Exception e) {
                response.error_result = e;
            }
        }
    }

    private class TimelineHandler extends JsonResponseHandler {
        @Override
        public void process(Response response) {
            try {
                applyTimeline(parse(response));
            } catch (Exception e) {
                response.error_result = e;
            }
        }
    }

    private class CalendarHandler extends JsonResponseHandler {
        @Override
        public void process(Response response) {
            try {
                // A reply without a "days" array throws here and is stored as the error; the
                // channel keeps its old days.
                JSONArray days = parse(response).getJSONArray("days");
                Channel channel = getChannel();
                if (channel != null) channel.setArchiveDays(days);
            } catch (Exception e) {
                response.error_result = e;
            }
        }
    }

    /**
     * One long poll of archive_events; a reply is a state reply, with "timeline": 1 when the day's
     * records changed. The next poll is asked for when this one ends.
     */
    private class EventsHandler extends JsonResponseHandler {
        private final int generation;
        /**
         * Remembered so that reset picks the 3 s retry delay instead of the 200 ms repeat.
         */
        private boolean failed = false;

        EventsHandler(int generation) {
            this.generation = generation;
        }

        @Override
        public void process(Response response) {
            // A reply from before a stop or restart is ignored.
            if (generation != eventsGeneration) return;
            try {
                JSONObject json = parse(response);
                applyState(json);
                // The server flags a changed timeline, and only then are the day's records asked
                // for again.
                if (json.optInt("timeline", 0) == 1) timeline(null);
            } catch (Exception e) {
                response.error_result = e;
            }
        }

        @Override
        public void failed(Response response) {
            failed = true;
            // Only a FileNotFoundException, which the HTTP stack raises for a 404, stops polling
            // for good; other failures just retry after 3 s.
            if (generation != eventsGeneration || !(response.error_result instanceof FileNotFoundException)) return;
            // Bumps the generation, so the retry that reset schedules next finds a mismatch and
            // stops.
            stopUpdateEvents();
            ArchiveListener.FeatureListener listener = featureListener;
            if (listener != null) MainActivity.runOnMainThread(listener::onEventsNotSupported);
        }

        @Override
        public void reset(Response response) {
            // Runs after every poll; requestEvents drops the scheduled call if the generation has
            // moved on meanwhile.
            loopHandler.postDelayed(() -> requestEvents(generation), failed ? EVENTS_RETRY_DELAY : EVENTS_REPEAT_DELAY);
        }
    }

    //endregion
}
