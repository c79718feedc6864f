/*
 * Runs a full app start against local servers and captures the result. Two servers are started on
 * the ports they report. The cloud host preference and a server row are written before any
 * activity runs. The launcher activity is then created and the main looper is stepped until it
 * starts the next activity, which is created by hand from that intent. After more stepping, the
 * visible texts are printed and the decor view is drawn into a PNG, which needs the native
 * graphics mode set on the class.
 */
package dssl.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.Registrator;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.standin.CloudStandIn;
import dssl.client.standin.VideoServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: runs the stand-in servers, boots the app from its launcher activity, prints
 * the texts the screen shows and writes target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the stand-ins' HTTPS runs on the JDK's TLS, which Conscrypt's EC parameters break
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartScreen {

    @Test
    public void start() throws Exception {
        VideoServerStandIn server = new VideoServerStandIn("server-1", "Office");
        server.addUser("admin", "secret");
        server.addChannel("channel-1", "Entrance");
        server.addChannel("channel-2", "Parking");
        int serverPort = server.start(0);
        CloudStandIn cloud = new CloudStandIn();
        cloud.addUser("user@example.com", "secret");
        int cloudPort = cloud.start(0);

        Context context = RuntimeEnvironment.getApplication();
        // commit writes before it returns, so the value is in place when the app starts reading
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_key_cloud_host", "127.0.0.1:" + cloudPort)
                .commit();
        // Carries the login and password given to the server, and both of the server's ports.
        ServerEntity entity = new ServerEntity(1, "", Registrator.TYPE_SERVER_LOCAL, "Office", "",
                "127.0.0.1", serverPort, server.videoPort(), "admin", "secret", null, null, true, false, true, true,
                new ServerStatistics());
        // Room refuses the main thread
        Executors.newSingleThreadExecutor().submit(() ->
                TrassirApp.Companion.getInstance().getAppComponent().getDatabase().getServersDao().insert(entity)
        ).get(10, TimeUnit.SECONDS);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs the activity through create, start and resume.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = null;
        // Steps up to 400 times 50 ms, about 20 s of looper time, and stops as soon as the splash
        // starts another activity; Robolectric only records that intent rather than launching it.
        for (int i = 0; next == null && i < 400; i++) {
            run(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A further 5 s of looper time for the main screen to load its data.
        for (int i = 0; i < 100; i++) run(50);

        View root = main.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (OutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        cloud.stop();
    }

    private static void run(long millis) throws InterruptedException {
        // Advances the paused main looper's clock and runs what falls due; the real sleep gives
        // background threads time to answer.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    /**
     * Walks the tree depth first and prints non-empty texts in child order; isShown skips views
     * that are hidden themselves or through an ancestor.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
