package dssl.client.screens.editor;

import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.ScreenReview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTemplateEditorTest {

    @Test
    public void templateCreatedInTheEditorAppearsInTheReviewPanel() throws Exception {
        MainActivity activity = startMain(launcherIntent()).get();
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
}
