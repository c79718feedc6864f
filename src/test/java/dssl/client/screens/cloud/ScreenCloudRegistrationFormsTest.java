/*
 * Drives the two-page cloud registration flow inside a started MainActivity by calling the views'
 * listeners directly instead of through real touch input. The forms screen is made current, and
 * each page is looked up fresh in the child container because pressing next puts a different
 * fragment there. The test picks dropdown entries, fills the text fields and submits. It then
 * reads the parcelable that the following screen received as its arguments. After each step the
 * main looper is idled so that posted clicks and fragment transactions have run before the next
 * lookup.
 */
package dssl.client.screens.cloud;

import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The registration forms: the account type page, then the user data page, hand what was entered to
 * the registration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCloudRegistrationFormsTest {

    @Before
    public void forgetScreens() {
        // MainActivity keeps its screen in static fields, which outlive one test
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
    }

    @Test
    public void formsPassEnteredUserDataToRegistration() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();
        main.setCurrentScreen(ScreenCloudRegistrationForms.newInstance(), false);
        idle();
        ScreenCloudRegistrationForms forms = (ScreenCloudRegistrationForms) MainActivity.current_screen;

        // Read from the container every time, since a page found before next is pressed is not the
        // one shown after.
        View page = currentPage(forms);
        pick(page, R.id.cloud_registration_region_dropdown, 1); // Russian Federation
        pick(page, R.id.cloud_registration_account_type_dropdown, 1); // legal entity
        page.findViewById(R.id.cloud_registration_next).performClick();
        idle();

        page = currentPage(forms);
        type(page, R.id.cloud_registration_name_field, "Ivan");
        type(page, R.id.cloud_registration_email_field, "ivan@example.com");
        type(page, R.id.cloud_registration_password_field, "secret");
        type(page, R.id.cloud_registration_confirm_password_field, "secret");
        page.findViewById(R.id.cloud_registration_submit).performClick();
        idle();

        assertTrue(MainActivity.current_screen instanceof ScreenCloudRegistration);
        CloudRegistrationUserData userData = MainActivity.current_screen.requireArguments().getParcelable("userData");
        // The expected "ru" and true are what the position-1 picks on the first page must turn
        // into, alongside the typed name, e-mail and password.
        assertEquals(new CloudRegistrationUserData("Ivan", "ivan@example.com", "secret", "ru", true), userData);
    }

    private static View currentPage(ScreenCloudRegistrationForms forms) {
        return forms.getChildFragmentManager().findFragmentById(R.id.cloud_registration_forms_container).requireView();
    }

    private static void pick(View page, int dropdownId, int position) {
        AutoCompleteTextView dropdown = page.findViewById(dropdownId);
        // The parent is passed as null and the position doubles as the id, so this works only for
        // a listener that reads no more than position and id.
        dropdown.getOnItemClickListener().onItemClick(null, dropdown, position, position);
    }

    private static void type(View page, int fieldId, String text) {
        TextInputLayout field = page.findViewById(fieldId);
        // The text goes on the layout's inner EditText, since the TextInputLayout wraps that field
        // and holds none itself.
        field.getEditText().setText(text);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
