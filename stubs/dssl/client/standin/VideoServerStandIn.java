/*
 * Stand-in for the video server (recorder) that the app adds by host and port: its HTTPS API on
 * the SDK port (login, version, settings, channels, health, stream tokens, screenshots,
 * thumbnails, GPIO, PTZ, microphone, archive control, clip export) and its plain-HTTP video port
 * (JPEG frames and MJPEG streams by token). It runs on 127.0.0.1 and answers from what it holds —
 * users with passwords and rights, channels with their settings, frames, GPIO outputs, PTZ state
 * and archive records, put in through the methods below — and from what it is sent. RTSP and AAC
 * audio are not served: the app decodes those natively.
 */
package dssl.client.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

public final class VideoServerStandIn extends StandInHttp {

    /** Rights bits of a user, as the app reads them from a channel's "rights". */
    public static final int RIGHT_VIEW = 1;
    public static final int RIGHT_ARCHIVE = 1 << 1;
    public static final int RIGHT_MODIFY = 1 << 2;
    public static final int RIGHT_SETUP = 1 << 3;
    public static final int RIGHT_EXPORT = 1 << 8;
    public static final int RIGHT_PTZ = 1 << 9;
    public static final int ALL_RIGHTS = RIGHT_VIEW | RIGHT_ARCHIVE | RIGHT_MODIFY | RIGHT_SETUP | RIGHT_EXPORT | RIGHT_PTZ;

    private static final long DAY_MILLIS = 24L * 3600 * 1000;
    private static final long EVENTS_WAIT_MILLIS = 1000;
    private static final long MJPEG_FRAME_MILLIS = 200;

    public final String guid;
    public volatile String name;
    public volatile String product = "Video server";
    public volatile int majorVersion = 4;
    public volatile int minorVersion = 1;
    public volatile int sdkVersion = 2;
    /** Health items (server, database, disks, network, automation): 1 good, 0 bad. */
    public final Map<String, Integer> health = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> rights = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Stream> streams = new HashMap<>();
    private final Map<String, Export> exports = new HashMap<>();
    private long recordsVersion = 0;
    private long startedAt = System.currentTimeMillis();

    private HttpServer video;
    private ExecutorService videoPool;

    public VideoServerStandIn(String guid, String name) {
        this.guid = guid;
        this.name = name;
        for (String item : new String[]{"server", "database", "disks", "network", "automation"}) health.put(item, 1);
    }

    //region Java API

    /** Starts the HTTPS API (port 0 takes a free one) and the video port; returns the API port. */
    @Override
    public synchronized int start(int port) throws IOException {
        int sdkPort = super.start(port);
        if (video == null) {
            video = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            videoPool = daemonPool();
            video.setExecutor(videoPool);
            video.createContext("/", this::serveVideo);
            video.start();
            startedAt = System.currentTimeMillis();
        }
        return sdkPort;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (video != null) {
            video.stop(0);
            videoPool.shutdownNow();
            video = null;
        }
        notifyAll();
    }

    public synchronized int videoPort() {
        return video == null ? 0 : video.getAddress().getPort();
    }

    public synchronized void addUser(String user, String password) {
        addUser(user, password, ALL_RIGHTS);
    }

    public synchronized void addUser(String user, String password, int userRights) {
        passwords.put(user, password);
        rights.put(user, userRights);
    }

    public synchronized Channel addChannel(String channelGuid, String channelName) {
        Channel channel = new Channel(this, channelGuid, channelName);
        channels.put(channelGuid, channel);
        return channel;
    }

    public synchronized Channel channel(String channelGuid) {
        return channels.get(channelGuid);
    }

    public synchronized List<Channel> channels() {
        return new ArrayList<>(channels.values());
    }

    /** Ends every session, as a server restart does; the app then has to log in again. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    /** SHA-1 of the certificate in the form the app pins a server with. */
    public String fingerprint() {
        return SelfSignedTls.get().fingerprint();
    }

    /** How long a clip download waits after each part it sends, as over a slow link. */
    public volatile long exportPauseMillis;

    /** How many export tasks were cancelled through the cancel call. */
    public synchronized int cancelledExports() {
        int cancelled = 0;
        for (Export export : exports.values()) if (export.cancelled) cancelled++;
        return cancelled;
    }

    /**
     * Prepares a clip of the channel's archive between the two positions (microseconds): one
     * JPEG part for each recorded minute. Returns the task id, or null when nothing is recorded
     * there. The cloud stand-in calls this for a device it is linked to.
     */
    public synchronized String createExportTask(String channelGuid, long startMicros, long endMicros) {
        Channel channel = channels.get(channelGuid);
        if (channel == null || endMicros <= startMicros) return null;
        long recorded = channel.recordedMillis(startMicros / 1000, endMicros / 1000);
        if (recorded == 0) return null;
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] frame = channel.frame();
        try {
            for (long i = 0; i <= recorded / 60000; i++) writePart(clip, frame);
        } catch (IOException e) {
            return null;
        }
        Export export = new Export(newId(12), channel.name + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(startMicros / 1000) + ".mjpeg", clip.toByteArray());
        exports.put(export.id, export);
        return export.id;
    }

    //endregion

    //region HTTPS API

    @Override
    protected void handle(Call call) throws IOException {
        String path = call.path;
        if (path.equals("/login")) {
            call.json(login(call.param("username", ""), call.param("password", "")));
            return;
        }
        if (path.equals("/version")) {
            call.json(version());
            return;
        }
        String user;
        synchronized (this) {
            user = sessions.get(call.param("sid", ""));
        }
        if (user == null) {
            if (path.equals("/thumbnail")) call.error(403, "no session");
            else call.json(refused("no session"));
            return;
        }
        int userRights;
        synchronized (this) {
            Integer r = rights.get(user);
            userRights = r == null ? 0 : r;
        }
        if (path.equals("/settings/")) {
            JsonObject reply = done();
            reply.addProperty("name", guid);
            call.json(reply);
        } else if (path.equals("/settings/name")) {
            call.json(value(name));
        } else if (path.equals("/settings/webserver/videoserver_port")) {
            call.json(value(videoPort()));
        } else if (path.startsWith("/settings/channels/")) {
            call.json(channelSetting(path.substring("/settings/channels/".length())));
        } else if (path.equals("/channels") || path.equals("/objects/")) {
            call.json(channelList(userRights));
        } else if (path.equals("/health")) {
            call.json(healthReply());
        } else if (path.equals("/get_video")) {
            call.json(getVideo(call, userRights));
        } else if (path.startsWith("/media/")) {
            call.json(ping(path.substring("/media/".length())));
        } else if (path.startsWith("/screenshot/")) {
            screenshot(call, userRights);
        } else if (path.equals("/thumbnail")) {
            Channel channel = channel(call.param("channel", ""));
            byte[] frame = channel == null || (userRights & RIGHT_VIEW) == 0 ? null : channel.frame();
            if (frame == null) call.error(404, "channel not found");
            else call.bytes(200, "image/jpeg", frame);
        } else if (path.equals("/gpio")) {
            gpio(call);
        } else if (path.equals("/ptz")) {
            call.json(ptz(call, userRights));
        } else if (path.equals("/microphone")) {
            call.json(microphone(call));
        } else if (path.equals("/archive_command")) {
            call.json(archiveCommand(call));
        } else if (path.equals("/archive_status")) {
            call.json(archiveStatus(call));
        } else if (path.equals("/archive_events")) {
            call.json(archiveEvents(call.param("token", "")));
        } else if (path.startsWith("/jit-export-")) {
            export(call, path.substring("/jit-export-".length()));
        }
    }

    private synchronized JsonObject login(String user, String password) {
        String held = passwords.get(user);
        if (held == null || !held.equals(password)) return refused("invalid username or password");
        String sid = newId(16);
        sessions.put(sid, user);
        JsonObject reply = done();
        reply.addProperty("sid", sid);
        return reply;
    }

    private JsonObject version() {
        JsonObject reply = done();
        reply.addProperty("product_name", product);
        reply.addProperty("major_version", majorVersion);
        reply.addProperty("minor_version", minorVersion);
        reply.addProperty("sdk_version", sdkVersion);
        reply.addProperty("servicepack_level", "");
        reply.addProperty("grabberpack_level", "");
        return reply;
    }

    private static JsonObject value(Object value) {
        JsonObject reply = done();
        if (value instanceof Number) reply.addProperty("value", (Number) value);
        else reply.addProperty("value", String.valueOf(value));
        return reply;
    }

    private JsonObject channelSetting(String rest) {
        int slash = rest.indexOf('/');
        Channel channel = slash < 0 ? null : channel(rest.substring(0, slash));
        if (channel == null) return refused("channel not found");
        String setting = rest.substring(slash + 1);
        if (setting.equals("flip")) return value(channel.flip);
        if (setting.equals("rotate")) return value(channel.rotate);
        if (setting.equals("aspect_ratio")) return value(channel.aspectRatio);
        return refused("no such setting");
    }

    private synchronized JsonObject channelList(int userRights) {
        JsonArray list = new JsonArray();
        for (Channel c : channels.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("guid", c.guid);
            o.addProperty("name", c.name);
            o.addProperty("rights", String.valueOf(userRights));
            o.addProperty("have_mainstream", c.mainStream ? "1" : "0");
            o.addProperty("have_substream", c.subStream ? "1" : "0");
            o.addProperty("have_ptz", c.ptz ? "1" : "0");
            o.addProperty("have_voice_comm", c.voice ? "1" : "0");
            o.addProperty("have_hardware_archive", c.hardwareArchive ? "1" : "0");
            o.addProperty("codec", c.codec);
            if (!c.aspectRatio.isEmpty()) o.addProperty("aspect_ratio", c.aspectRatio);
            if (!c.flip.isEmpty()) o.addProperty("flip", c.flip);
            if (!c.rotate.isEmpty()) o.addProperty("rotate", c.rotate);
            list.add(o);
        }
        JsonObject reply = done();
        reply.add("channels", list);
        return reply;
    }

    private synchronized JsonObject healthReply() {
        JsonObject reply = new JsonObject();
        synchronized (health) {
            for (Map.Entry<String, Integer> item : health.entrySet()) reply.addProperty(item.getKey(), item.getValue());
        }
        int online = 0;
        long oldest = Long.MAX_VALUE;
        for (Channel c : channels.values()) {
            if (c.online) online++;
            for (long[] r : c.records) oldest = Math.min(oldest, r[0]);
        }
        reply.addProperty("channels_total", channels.size());
        reply.addProperty("channels_online", online);
        if (oldest != Long.MAX_VALUE) {
            reply.addProperty("disks_stat_main_days", (System.currentTimeMillis() - oldest) / (double) DAY_MILLIS);
        }
        reply.addProperty("uptime", (System.currentTimeMillis() - startedAt) / 1000);
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        if (load >= 0) reply.addProperty("cpu_load", load);
        return reply;
    }

    private synchronized JsonObject getVideo(Call call, int userRights) {
        Channel channel = channels.get(call.param("channel", ""));
        if (channel == null) return refused("channel not found");
        String stream = call.param("stream", "main");
        boolean archive = stream.startsWith("archive");
        boolean hardware = "true".equals(call.param("hw"));
        channel.streamsAsked.add(hardware ? stream + " hw" : stream);
        if ((userRights & (archive ? RIGHT_ARCHIVE : RIGHT_VIEW)) == 0) return refused("access denied");
        if (!channel.online && !archive) return refused("channel is offline");
        if (stream.equals("main") && !channel.mainStream || stream.equals("sub") && !channel.subStream) {
            return refused("stream not available");
        }
        if (hardware && !channel.hardwareArchive) return refused("no hardware archive");
        Stream s = new Stream(newId(12), channel, archive, call.param("container", "rtsp"));
        if (archive) {
            long start = parseLocal(call.param("arch_time_start", ""));
            s.position = start > 0 ? start * 1000 : channel.lastRecordStart() * 1000;
        }
        streams.put(s.token, s);
        JsonObject reply = done();
        reply.addProperty("token", s.token);
        return reply;
    }

    private synchronized JsonObject ping(String token) {
        Stream s = streams.get(token);
        if (s == null) return refused("token not found");
        s.lastPing = System.currentTimeMillis();
        return done();
    }

    private void screenshot(Call call, int userRights) throws IOException {
        Channel channel = channel(call.path.substring("/screenshot/".length()));
        if (channel == null) {
            call.json(refused("channel not found"));
            return;
        }
        String timestamp = call.param("timestamp");
        if (timestamp != null) {
            long at = parseLocal(timestamp);
            if ((userRights & RIGHT_ARCHIVE) == 0) {
                call.json(refused("access denied"));
            } else if (at <= 0 || !channel.recordedAt(at)) {
                call.json(refused("no archive at " + timestamp));
            } else {
                call.bytes(200, "image/jpeg", channel.frame());
            }
        } else if ((userRights & RIGHT_VIEW) == 0 || !channel.online) {
            call.json(refused((userRights & RIGHT_VIEW) == 0 ? "access denied" : "channel is offline"));
        } else {
            call.bytes(200, "image/jpeg", channel.frame());
        }
    }

    private void gpio(Call call) throws IOException {
        Channel channel = channel(call.param("channel", ""));
        if (channel == null) {
            call.json(refused("channel not found"));
            return;
        }
        String command = call.param("command");
        synchronized (channel) {
            if (command == null) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Boolean> output : channel.gpio.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("guid", output.getKey());
                    o.addProperty("name", channel.gpioNames.get(output.getKey()));
                    o.addProperty("class", "GPIO Output");
                    o.addProperty("enable", 1);
                    o.addProperty("state", output.getValue() ? "high" : "low");
                    list.add(o);
                }
                call.json(list);
                return;
            }
            String id = call.param("gpio", "");
            if (!channel.gpio.containsKey(id)) {
                call.json(refused("gpio not found"));
            } else if (command.equals("set_output_high") || command.equals("set_output_low")) {
                channel.gpio.put(id, command.equals("set_output_high"));
                call.json(done());
            } else {
                call.json(refused("unknown command"));
            }
        }
    }

    private JsonObject ptz(Call call, int userRights) {
        Channel channel = channel(call.param("channel", ""));
        if (channel == null) return refused("channel not found");
        if (!channel.ptz) return refused("ptz not supported");
        if ((userRights & RIGHT_PTZ) == 0) return refused("access denied");
        String command = call.param("command", "");
        synchronized (channel) {
            channel.ptzCommands.add(command);
            if (command.equals("turn")) {
                channel.ptzPosition[0] += parseInt(call.param("speed_x"));
                channel.ptzPosition[1] += parseInt(call.param("speed_y"));
            } else if (command.equals("zoom")) {
                channel.ptzPosition[2] += parseInt(call.param("speed"));
            } else if (command.equals("preset_save")) {
                channel.presets.put(parseInt(call.param("preset")), channel.ptzPosition.clone());
            } else if (command.equals("preset_goto")) {
                int[] position = channel.presets.get(parseInt(call.param("preset")));
                if (position == null) return refused("preset not found");
                channel.ptzPosition = position.clone();
            } else if (!command.equals("open") && !command.equals("close") && !command.equals("stop")
                    && !command.equals("focus") && !command.equals("iris")) {
                return refused("unknown command");
            }
        }
        return done();
    }

    private JsonObject microphone(Call call) {
        Channel channel = channel(call.param("channel", ""));
        if (channel == null) return refused("channel not found");
        if (!channel.voice) return refused("access to channel sound denied");
        synchronized (channel) {
            if ("1".equals(call.param("close"))) {
                channel.microphoneOpen = false;
                return done();
            }
            if ("1".equals(call.param("open"))) {
                channel.microphoneOpen = true;
                channel.microphoneRate = parseInt(call.param("samplerate"));
                channel.microphoneChannels = parseInt(call.param("channels"));
            }
            if (!channel.microphoneOpen) return refused("microphone is not open");
            channel.voiceReceived.write(call.body, 0, call.body.length);
            JsonObject reply = done();
            reply.addProperty("samplerate", channel.microphoneRate);
            reply.addProperty("channels", channel.microphoneChannels);
            return reply;
        }
    }

    private synchronized JsonObject archiveCommand(Call call) {
        Stream s = streams.get(call.param("token", ""));
        if (s == null || !s.archive) return refused("token not found");
        String command = call.param("command", "");
        s.fix();
        long position = s.position;
        if (command.equals("seek")) {
            s.position = parseLong(call.param("timestamp"));
        } else if (command.equals("play")) {
            s.speed = call.param("speed") == null ? 1f : Float.parseFloat(call.param("speed"));
            if (call.param("from") != null) s.position = parseLong(call.param("from"));
            s.until = parseLong(call.param("to"));
            s.playing = true;
        } else if (command.equals("stop")) {
            s.playing = false;
        } else if (command.equals("next_frame") || command.equals("prev_frame")) {
            s.playing = false;
            s.position += command.equals("next_frame") ? 1000000 : -1000000;
        } else if (command.equals("next_record") || command.equals("prev_record")) {
            long target = command.equals("next_record") ? s.channel.nextRecordStart(position / 1000) : s.channel.previousRecordStart(position / 1000);
            if (target < 0) return refused("no record");
            s.position = target * 1000;
        } else {
            return refused("unknown command");
        }
        s.changes++;
        notifyAll();
        return state(s);
    }

    private synchronized JsonObject archiveStatus(Call call) {
        Stream s = streams.get(call.param("token", ""));
        if (s == null || !s.archive) return refused("token not found");
        String type = call.param("type", "");
        if (type.equals("state")) return state(s);
        if (type.equals("calendar")) {
            JsonArray days = new JsonArray();
            for (String day : s.channel.recordedDays()) days.add(day);
            JsonObject reply = done();
            reply.add("days", days);
            return reply;
        }
        if (type.equals("timeline")) {
            String day = call.param("date", "");
            long dayStart = parseLocal(day + " 00:00:00");
            if (dayStart <= 0) return refused("bad date");
            s.recordsSeen = recordsVersion;
            JsonObject reply = done();
            reply.addProperty("date", day);
            reply.addProperty("records", s.channel.timeline(dayStart));
            reply.addProperty("activities", "");
            reply.addProperty("sound", "");
            return reply;
        }
        return refused("unknown type");
    }

    private synchronized JsonObject archiveEvents(String token) {
        Stream s = streams.get(token);
        if (s == null || !s.archive) return refused("token not found");
        long seen = s.changes;
        long deadline = System.currentTimeMillis() + EVENTS_WAIT_MILLIS;
        long left;
        while (s.changes == seen && recordsVersion == s.recordsSeen && (left = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        JsonObject reply = state(s);
        if (recordsVersion != s.recordsSeen) {
            reply.addProperty("timeline", 1);
            s.recordsSeen = recordsVersion;
        }
        return reply;
    }

    private static JsonObject state(Stream s) {
        long position = s.now();
        JsonObject reply = done();
        reply.addProperty("state", s.playing ? "play" : "stop");
        reply.addProperty("timestamp", position);
        return reply;
    }

    private void export(Call call, String command) throws IOException {
        // The status call sends the task in a JSON body, the others in the query.
        String id = command.equals("task-status") ? str(call.json(), "task_id") : call.param("task_id", "");
        Export export;
        synchronized (this) {
            export = exports.get(id);
        }
        if (export == null) {
            call.json(refused("task not found"));
        } else if (command.equals("task-status")) {
            JsonObject reply = done();
            synchronized (export) {
                reply.addProperty("progress", (int) (export.sent * 100 / export.content.length));
                reply.addProperty("sended", export.sent);
                reply.addProperty("active", !export.cancelled);
                reply.addProperty("done", export.sent == export.content.length);
            }
            call.json(reply);
        } else if (command.equals("cancel-task")) {
            export.cancelled = true;
            call.json(done());
        } else if (command.equals("download")) {
            if (export.cancelled) {
                call.error(410, "task cancelled");
                return;
            }
            call.answered = true;
            HttpExchange exchange = call.exchange;
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=utf-8''" + URLEncoder.encode(export.fileName, "UTF-8").replace("+", "%20"));
            exchange.sendResponseHeaders(200, export.content.length);
            OutputStream out = exchange.getResponseBody();
            for (int at = 0; at < export.content.length && !export.cancelled; ) {
                int n = Math.min(16384, export.content.length - at);
                out.write(export.content, at, n);
                at += n;
                synchronized (export) {
                    export.sent = at;
                }
                out.flush();
                try {
                    Thread.sleep(exportPauseMillis);
                } catch (InterruptedException e) {
                    break;
                }
            }
            out.flush();
        } else {
            call.error(404, "no such call");
        }
    }

    //endregion

    //region video port

    private void serveVideo(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestURI().getPath().substring(1);
            Stream s;
            synchronized (this) {
                s = streams.get(token);
            }
            if (s == null || s.container.equals("rtsp")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (s.container.equals("mjpeg")) {
                exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                while (true) {
                    synchronized (this) {
                        if (video == null || streams.get(token) != s) break;
                    }
                    if (showsFrame(s)) {
                        ByteArrayOutputStream part = new ByteArrayOutputStream();
                        writePart(part, s.channel.frame());
                        part.writeTo(out);
                        out.flush();
                    }
                    Thread.sleep(MJPEG_FRAME_MILLIS);
                }
            } else if (!showsFrame(s)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] frame = s.channel.frame();
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, frame.length);
                exchange.getResponseBody().write(frame);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean showsFrame(Stream s) {
        return s.archive ? s.channel.recordedAt(s.now() / 1000) : s.channel.online;
    }

    private static void writePart(ByteArrayOutputStream out, byte[] jpeg) throws IOException {
        out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
        out.write(jpeg);
        out.write("\r\n".getBytes("US-ASCII"));
    }

    //endregion

    /** A plain picture in a colour of its own for a channel that was given none. */
    static byte[] plainFrame(String seed) {
        try {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            Color colour = new Color(Color.HSBtoRGB((seed.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
            g.setColor(colour);
            g.fillRect(0, 0, 320, 180);
            g.setColor(colour.darker());
            g.fillRect(0, 120, 320, 60);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private synchronized void recordsChanged() {
        recordsVersion++;
        notifyAll();
    }

    /** "yyyy-MM-dd HH:mm:ss" in local time, as the app writes it, to milliseconds; 0 if unreadable. */
    private static long parseLocal(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A channel the server holds. Its fields are what the server reports for it; the methods add
     * the archive records, GPIO outputs and the picture it shows.
     */
    public static final class Channel {
        public final String guid;
        public volatile String name;
        public volatile boolean mainStream = true;
        public volatile boolean subStream = true;
        public volatile boolean ptz;
        public volatile boolean voice;
        public volatile boolean hardwareArchive;
        public volatile boolean online = true;
        public volatile String codec = "h264";
        /** "16:9" and the like, or "" for automatic. */
        public volatile String aspectRatio = "";
        /** "", "vmirror" or "hmirror". */
        public volatile String flip = "";
        /** "", "rotate90", "rotate180" or "rotate270". */
        public volatile String rotate = "";

        private final VideoServerStandIn server;
        private volatile byte[] frame;
        private final List<long[]> records = Collections.synchronizedList(new ArrayList<long[]>());
        private final Map<String, Boolean> gpio = new LinkedHashMap<>();
        private final Map<String, String> gpioNames = new HashMap<>();
        private final Map<Integer, int[]> presets = new HashMap<>();
        private final List<String> ptzCommands = new ArrayList<>();
        private final List<String> streamsAsked = Collections.synchronizedList(new ArrayList<String>());
        private int[] ptzPosition = new int[3];
        private boolean microphoneOpen;
        private int microphoneRate;
        private int microphoneChannels;
        private final ByteArrayOutputStream voiceReceived = new ByteArrayOutputStream();

        private Channel(VideoServerStandIn server, String guid, String name) {
            this.server = server;
            this.guid = guid;
            this.name = name;
        }

        /** The JPEG the channel shows live, in screenshots, thumbnails and the archive. */
        public Channel frame(byte[] jpeg) {
            frame = jpeg;
            return this;
        }

        /** A recorded interval of the archive, in milliseconds since the epoch. */
        public Channel addRecord(long startMillis, long endMillis) {
            records.add(new long[]{startMillis, endMillis});
            server.recordsChanged();
            return this;
        }

        public synchronized Channel addGpioOutput(String gpioGuid, String gpioName, boolean high) {
            gpio.put(gpioGuid, high);
            gpioNames.put(gpioGuid, gpioName);
            return this;
        }

        public synchronized Boolean gpioHigh(String gpioGuid) {
            return gpio.get(gpioGuid);
        }

        /** The PTZ commands received, in order. */
        public synchronized List<String> ptzCommands() {
            return new ArrayList<>(ptzCommands);
        }

        /** The streams get_video was asked for, in order: "main", "archive_main hw" (hardware archive) and the like. */
        public List<String> streamsAsked() {
            synchronized (streamsAsked) {
                return new ArrayList<>(streamsAsked);
            }
        }

        /** Pan, tilt and zoom: the sum of the speeds of the turn and zoom commands received. */
        public synchronized int[] ptzPosition() {
            return ptzPosition.clone();
        }

        /** The audio bytes received from the app's microphone. */
        public synchronized byte[] voiceReceived() {
            return voiceReceived.toByteArray();
        }

        byte[] frame() {
            byte[] held = frame;
            if (held == null) frame = held = plainFrame(guid);
            return held;
        }

        boolean recordedAt(long millis) {
            synchronized (records) {
                for (long[] r : records) if (r[0] <= millis && millis < r[1]) return true;
            }
            return false;
        }

        long recordedMillis(long from, long to) {
            long total = 0;
            synchronized (records) {
                for (long[] r : records) total += Math.max(0, Math.min(to, r[1]) - Math.max(from, r[0]));
            }
            return total;
        }

        long lastRecordStart() {
            long last = 0;
            synchronized (records) {
                for (long[] r : records) last = Math.max(last, r[0]);
            }
            return last;
        }

        long nextRecordStart(long millis) {
            long next = -1;
            synchronized (records) {
                for (long[] r : records) if (r[0] > millis && (next < 0 || r[0] < next)) next = r[0];
            }
            return next;
        }

        /** The start of the last record that ends at or before the position. */
        long previousRecordStart(long millis) {
            long previous = -1;
            long end = -1;
            synchronized (records) {
                for (long[] r : records) if (r[1] <= millis && r[1] > end) {
                    end = r[1];
                    previous = r[0];
                }
            }
            return previous;
        }

        List<String> recordedDays() {
            TreeSet<String> days = new TreeSet<>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            synchronized (records) {
                for (long[] r : records) {
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(r[0]);
                    while (day.getTimeInMillis() < r[1]) {
                        days.add(format.format(day.getTime()));
                        day.add(Calendar.DAY_OF_MONTH, 1);
                        day.set(Calendar.HOUR_OF_DAY, 0);
                        day.set(Calendar.MINUTE, 0);
                        day.set(Calendar.SECOND, 0);
                        day.set(Calendar.MILLISECOND, 0);
                    }
                }
            }
            return new ArrayList<>(days);
        }

        /** One bit a second of the day from local midnight, bit 0 of a byte first; "" for an empty day. */
        String timeline(long dayStart) {
            byte[] bits = new byte[86400 / 8];
            boolean any = false;
            synchronized (records) {
                for (long[] r : records) {
                    long from = Math.max(0, (r[0] - dayStart) / 1000);
                    long to = Math.min(86400, (r[1] - dayStart + 999) / 1000);
                    for (long second = from; second < to; second++) {
                        bits[(int) (second / 8)] |= 1 << (second % 8);
                        any = true;
                    }
                }
            }
            if (!any) return "";
            StringBuilder hex = new StringBuilder(bits.length * 2);
            for (byte b : bits) hex.append(String.format("%02x", b));
            return hex.toString();
        }
    }

    /** A stream token handed out by get_video, with the position of an archive stream. */
    private static final class Stream {
        final String token;
        final Channel channel;
        final boolean archive;
        final String container;
        long position;
        long positionAt = System.currentTimeMillis();
        boolean playing;
        float speed = 1f;
        long until;
        long changes;
        long recordsSeen;
        long lastPing;

        Stream(String token, Channel channel, boolean archive, String container) {
            this.token = token;
            this.channel = channel;
            this.archive = archive;
            this.container = container;
        }

        /** The position now, in microseconds; a play stops at its end. */
        long now() {
            if (!playing) return position;
            long at = position + (long) ((System.currentTimeMillis() - positionAt) * 1000 * speed);
            if (until > 0 && at >= until) {
                position = until;
                playing = false;
                return until;
            }
            return at;
        }

        void fix() {
            position = now();
            positionAt = System.currentTimeMillis();
        }
    }

    private static final class Export {
        final String id;
        final String fileName;
        final byte[] content;
        long sent;
        volatile boolean cancelled;

        Export(String id, String fileName, byte[] content) {
            this.id = id;
            this.fileName = fileName;
            this.content = content;
        }
    }
}
