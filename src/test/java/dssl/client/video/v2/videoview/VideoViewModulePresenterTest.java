/*
 * Tests VideoViewModulePresenter against FakeView, which records mode changes, GPIO lists and the
 * PTZ joystick, and counts restarts through hideTitle. FakeView's PTZ and GPIO buttons are
 * subjects the test fires. setUp fills the static MainActivity.context and settings, saves a
 * disabled local server "srv-1" with one channel "Gate", points the presenter at that channel and
 * attaches the view. The restart tests sleep on the test thread and compare the count against the
 * presenter's delay constants.
 */
package dssl.client.video.v2.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.karumi.dexter.listener.single.PermissionListener;

import dssl.client.MainActivity;
import dssl.client.TrassirApp;
import dssl.client.db.entity.ChannelModel;
import dssl.client.network.Connection;
import dssl.client.restful.Channel;
import dssl.client.restful.LocalTrassir;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.video.GpioControl;
import dssl.client.video.PtzControl;
import dssl.client.widgets.AspectTransformTextureLayout;
import dssl.client.widgets.CustomSnackbar;
import dssl.client.widgets.PtzFadingJoystick;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The presenter of one video tile with its real interactor, over a channel of a saved server
 * that is switched off, so no request leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewModulePresenterTest {

    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty record.
     */
    private final FakeView view = new FakeView();
    private Channel channel;
    private VideoViewModulePresenter presenter;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = TrassirApp.getInstance().getAppComponent().getSettings();
        // MainActivity sets these when it starts; the tile runs inside it
        MainActivity.context = context;
        MainActivity.settings = settings;
        LocalTrassir server = new LocalTrassir(new JSONObject()
                .put("id", 1).put("server_id", "srv-1").put("name", "Office").put("enable", false));
        settings.addServer(server);
        // The channel's guid "srv-1" ties it to the server above.
        channel = new Channel(new ChannelModel("Gate", "Gate", ChannelModel.FROM_LOCAL_TRASSIR, true, true,
                "h264", "", "", "srv-1", "", "ORIGINAL", 0f, false, false, false, 0));
        Server.Channels channels = new Server.Channels();
        channels.put(channel.id.getChannelId(), channel);
        settings.setServerChannels("srv-1", channels);

        presenter = new VideoViewModulePresenter(context, view, false);
        presenter.setChannelId(channel.id);
        presenter.viewAttached();
    }

    @Test
    public void gpioButtonShowsTheChannelsGpioStateAndPtzButtonOpensItsPtzControl() {
        // Builds a GPIO control with one output, "out-1", and puts it on the channel, where the
        // presenter reads it when the button is pressed.
        GpioControl gpio = new GpioControl(MainActivity.settings.getStrongServer("srv-1"), channel.id);
        GpioControl.Gpio output = gpio.new Gpio();
        output.id = "out-1";
        gpio.gpio_connectors.add(output);
        channel.gpio = gpio;

        view.gpioButton.onNext(Unit.INSTANCE);

        // Exactly one updateGpio call is expected, holding just that output; FakeView copies each
        // list, so later changes to gpio_connectors leave the record unchanged.
        assertEquals(Collections.singletonList(Collections.singletonList(output)), view.gpioUpdates);
        assertEquals(VideoViewContract.VideoMode.GPIO, last(view.modes));

        // In GPIO mode the presenter does not consume back.
        assertEquals(false, presenter.onBackPressed());
        channel.ptz = new PtzControl(new Connection(), MainActivity.settings.getStrongServer("srv-1"), channel.id);

        view.ptzButton.onNext(Unit.INSTANCE);
        // Idling the main looper runs work the presenter posted there before the mode and joystick
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VideoViewContract.VideoMode.PTZ, last(view.modes));
        assertNotNull(view.ptz);
    }

    /**
     * A session the server asks to restart is asked for again after the fast delay.
     */
    @Test
    public void restartedSessionIsRequestedAgainAfterTheFastDelay() throws Exception {
        presenter.onUriFailed(VideoViewContract.ConnectionStatus.RESTART_SESSION);

        // Checks 200 ms before the fast delay that nothing has restarted yet, then 600 ms after it
        // that exactly one restart has happened.
        Thread.sleep(VideoViewModulePresenterKt.RESTART_DELAY_FAST - 200);
        assertEquals(0, view.restarts.get());
        Thread.sleep(800);
        assertEquals(1, view.restarts.get());
    }

    /**
     * A failed stream is restarted after the common delay, MAX_RESTART_COUNT times; the next
     * failure waits the failed delay instead.
     */
    @Test
    public void failedStreamRestartsAfterTheCommonDelayUpToTheMaximumCount() throws Exception {
        // The loop runs MAX_RESTART_COUNT + 1 times; with a count of 3, there would be four
        // failures.
        for (int i = 0; i <= VideoViewModulePresenterKt.MAX_RESTART_COUNT; i++)
            presenter.onRestart("no signal");

        // 500 ms before the common delay nothing has restarted; 1000 ms after it the count equals
        // MAX_RESTART_COUNT, because the extra failure waits the failed delay instead.
        Thread.sleep(VideoViewModulePresenterKt.RESTART_DELAY_COMMON - 500);
        assertEquals(0, view.restarts.get());
        Thread.sleep(1500);
        assertEquals(VideoViewModulePresenterKt.MAX_RESTART_COUNT, view.restarts.get());
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, failing the test when no mode was set.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Records what the presenter shows; the buttons are subjects that the test presses.
     */
    private static class FakeView implements VideoViewContract.View {
        /**
         * A PublishSubject hands a press only to observers subscribed at that moment.
         */
        final PublishSubject<Object> ptzButton = PublishSubject.create();
        final PublishSubject<Object> gpioButton = PublishSubject.create();
        /**
         * Copy-on-write lists can be read by the test while another thread adds to them.
         */
        final List<List<GpioControl.Gpio>> gpioUpdates = new CopyOnWriteArrayList<>();
        final List<VideoViewContract.VideoMode> modes = new CopyOnWriteArrayList<>();
        /** Counts restarts: each one hides the error title before it connects again. */
        final AtomicInteger restarts = new AtomicInteger();
        /**
         * volatile, so the test thread sees a joystick set on another thread.
         */
        volatile PtzFadingJoystick ptz;
        private ViewGroup container;

        /**
         * With DROP, a press arriving while the subscriber has no pending request is discarded.
         */
        @Override public Flowable<Object> getPtzButtonEvents() { return ptzButton.toFlowable(BackpressureStrategy.DROP); }
        @Override public Observable<Object> getGpioButtonEvents() { return gpioButton; }
        /**
         * Buttons the tests never press: never() neither emits nor completes.
         */
        @Override public Observable<Object> getArchiveButtonEvents() { return Observable.never(); }
        @Override public Observable<Object> getHardwareArchiveButtoneEvents() { return Observable.never(); }
        @Override public Observable<Object> getScreenshotButtonEvents() { return Observable.never(); }
        @Override public Observable<Integer> getPtzPresetEvents() { return Observable.never(); }
        @Override public Observable<Integer> getPtzSavePresetEvents() { return Observable.never(); }
        @Override public Observable<Boolean> getMicrophoneButtonVisibilityChanges() { return Observable.never(); }
        @Override public Observable<Boolean> getMicrophoneButtonEvents() { return Observable.never(); }
        @Override public Observable<Boolean> getMuteButtonEvents() { return Observable.never(); }
        @Override public Observable<Boolean> getQualityButtonEvents() { return Observable.never(); }
        @Override public Observable<Boolean> getExportButtonEvents() { return Observable.never(); }
        /**
         * The presenter's setters have no effect here, except those that record state below.
         */
        @Override public void setHQButtonState(boolean state) { }
        @Override public void setExportButtonActivated(boolean state) { }
        @Override public void setButtonVisibility(boolean visibility, VideoViewContract.VideoButtons.Name buttonName) { }
        @Override public void setMicrophoneButtonChecked(boolean checked) { }
        @Override public void setMuteButtonChecked(boolean checked) { }
        @Override public void setMicrophoneButtonLoudness(int loudnessLevel) { }
        @Override public void flickerMicrophoneButton() { }
        @Override public void resetMicrophoneButton() { }
        /**
         * The container is kept so getContainer returns whatever the presenter last set.
         */
        @Override public ViewGroup getContainer() { return container; }
        @Override public void setContainer(ViewGroup container) { this.container = container; }
        @Override public void updateContainerInfo(String container) { }
        @Override public void setRotateMode(AspectTransformTextureLayout.RotateMode rotateMode) { }
        @Override public void setFlipMode(AspectTransformTextureLayout.FlipMode flipMode) { }
        @Override public void setAspectRatio(float ratio) { }
        @Override public void startFpsCounter() { }
        @Override public void stopFpsCounter() { }
        @Override public void showButtons() { }
        @Override public void hideButtons(boolean animated) { }
        @Override public void showThumbnail() { }
        @Override public void hideThumbnail() { }
        @Override public void updateSizeInfo(String sizeString) { }
        @Override public void setOsdStyle(int style) { }
        @Override public void hideOsd() { }
        @Override public void showOsd() { }
        @Override public void updateOsd() { }
        @Override public void showCloudWatermark() { }
        @Override public void hideCloudWatermark() { }
        @Override public void showLoading(String msg) { }
        @Override public void hideLoading() { }
        @Override public void showTitle(String msg) { }
        @Override public void hideTitle() { restarts.incrementAndGet(); }
        @Override public void setPtz(PtzFadingJoystick ptzStick) { ptz = ptzStick; }
        /**
         * Every mode is appended in order, so the last entry is the current mode.
         */
        @Override public void setControlMode(VideoViewContract.VideoMode mode) { modes.add(mode); }
        @Override public void setZoomEnabled(boolean enabled) { }
        @Override public void updateGpio(List<? extends GpioControl.Gpio> controls) { gpioUpdates.add(new CopyOnWriteArrayList<>(controls)); }
        @Override public void showSnackbar(CharSequence text, int duration, Function1<? super CustomSnackbar, Unit> block) { }
        @Override public void checkPermission(String name, PermissionListener listener) { }
    }
}
