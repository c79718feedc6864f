package dssl.client.screens.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.ScreenReview;
import dssl.client.screens.SplashScreenActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTemplateEditorTest {

    @Test
    public void templateCreatedInTheEditorAppearsInTheReviewPanel() throws Exception {
        MainActivity activity = startFromLauncher();
        activity.setCurrentScreen(new ScreenReview(), true);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.AddTemplateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TemplatePreferences preferences = (TemplatePreferences) MainActivity.current_screen
                .getChildFragmentManager().findFragmentById(R.id.template_preferences);
        Preference name = preferences.findPreference("preference_key_template_name");
        name.getOnPreferenceChangeListener().onPreferenceChange(name, "Entrance");

        // Leaving the editor saves the template
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        ListView templates = activity.findViewById(R.id.Templates);
        assertEquals(1, templates.getAdapter().getCount());
        View row = templates.getAdapter().getView(0, null, templates);
        assertEquals("Entrance", ((TextView) row.findViewById(R.id.template_item_text)).getText().toString());
    }

    // MainActivity needs the settings cache, which the launcher's splash loads before handing on to it
    private static MainActivity startFromLauncher() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = null;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (next == null && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
