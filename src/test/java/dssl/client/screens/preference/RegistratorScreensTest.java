/*
 * Drives MainActivity under Robolectric to add, edit and remove servers through the Setup tab's
 * screens. Each test opens Setup with openSetup. addServer then fills RegistratorAccession's edit
 * preferences through their own change listeners, clicks the add entry and waits until the Room
 * database holds exactly one added server. The checks read the database through onDb on a worker
 * thread, and waitFor is given a supplier and a check for the screen or row the test expects.
 * forgetScreens clears MainActivity's static screen fields before each test.
 */
package dssl.client.screens.preference;

import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.startMain;
import static dssl.client.jobs.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.db.MainDatabase;
import dssl.client.db.entity.ChannelModel;
import dssl.client.db.entity.ServerEntity;
import dssl.client.db.entity.TemplateChannelsModel;
import dssl.client.db.entity.TemplateModel;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Servers are added in the Setup tab's RegistratorAccession, edited in RegistratorDetails and
 * removed there, as a user does it: through the screens' own preferences, menu and dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistratorScreensTest {
    /**
     * Bounds each database query in onDb; a query that runs longer makes get throw
     * TimeoutException and fails the test.
     */
    private static final long TIMEOUT_SECONDS = 20;

    /**
     * Resetting to null and -1 lets openSetup pick up the ScreenSetup this test starts, not one a
     * previous test left in the static field.
     */
    @Before
    public void forgetScreens() {
        // MainActivity keeps its screen in static fields, which outlive one test
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
    }

    @Test
    public void serverTypedIntoAccessionIsSavedAndListedInTheHeaders() throws Exception {
        ScreenSetup setup = openSetup();

        ServerEntity saved = addServer(setup, "127.0.0.1", "8081", "admin");

        assertEquals("127.0.0.1", saved.getAddress());
        // The port is typed as text but stored as an Integer, so "8081" must come back as the
        // number 8081.
        assertEquals(Integer.valueOf(8081), saved.getSdkPort());
        assertEquals("admin", saved.getUser());
        assertTrue(saved.isEnabled());

        // The headers screen lists servers only at the root, so the test returns there before
        // looking.
        setup.popToRoot();
        Registrator server = (Registrator) MainActivity.settings.getServer(saved.getId());
        // The supplier gives null while the headers fragment is not attached yet; the check then
        // waits for a preference keyed by the server's connectionKey inside the registrators
        // category.
        PreferenceCategory listed = waitFor(() -> {
            ScreenSetupHeaders headers = (ScreenSetupHeaders) setup.getChildFragmentManager().findFragmentById(R.id.PreferenceHeaders);
            return headers == null ? null : (PreferenceCategory) headers.findPreference("preference_key_category_registrators");
        }, category -> category.findPreference(server.connectionKey()) != null);
        assertNotNull(listed);
    }

    @Test
    public void editingTheServerInDetailsChangesTheSavedServer() throws Exception {
        ScreenSetup setup = openSetup();
        ServerEntity saved = addServer(setup, "127.0.0.1", "8081", "admin");
        // After the add, Setup shows RegistratorDetails for the new server; shown finds it among
        // Setup's child fragments.
        RegistratorDetails details = shown(setup, RegistratorDetails.class);

        type(details.findPreference("preference_key_registrator_alternative_name"), "Office");
        // the details are saved when the screen is left
        setup.popToRoot();

        // onDb keeps the DAO's blockingGet off the main thread; the check waits for "Office"
        // because the save happens only after popToRoot.
        ServerEntity edited = waitFor(() -> onDb(() -> database().getServersDao().getServer(saved.getId()).blockingGet()),
                entity -> "Office".equals(entity.getConnectionName()));
        assertEquals("127.0.0.1", edited.getAddress());
    }

    @Test
    public void removingTheServerRemovesItsChannelsWhenAsked() throws Exception {
        ScreenSetup setup = openSetup();
        ServerEntity saved = addServer(setup, "127.0.0.1", "8081", "admin");
        RegistratorDetails details = shown(setup, RegistratorDetails.class);
        // The guid ties the channel row to the server and also forms the template link's channel
        // key "cam1@LSID-<guid>".
        String serverGuid = saved.getServerGuid();
        // a channel of the server, shown in a template
        onDb(() -> {
            MainDatabase db = database();
            db.getChannelsDao().insert(new ChannelModel("cam1", "Entrance", ChannelModel.FROM_LOCAL_TRASSIR, true, false,
                    "h264", "Entrance", "", serverGuid, "cam1", "ORIGINAL", 1.5f, false, false, false, 0));
            db.getTemplateDao().insert(new TemplateModel(1, "Hall", "1"));
            return db.getTemplateChannelsDao().insert(new TemplateChannelsModel(1, "cam1@LSID-" + serverGuid, "0"));
        });

        // Calls the remove action directly with a fake menu item, without opening a real options
        // menu.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_registrator_remove));
        // The latest dialog may not yet be the confirmation, so the test waits for an AlertDialog
        // that is showing and contains the checkbox.
        AlertDialog dialog = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog ? (AlertDialog) latest : null;
        }, shown -> shown.isShowing() && shown.findViewById(R.id.checkbox_dialog) != null);
        CheckBox removeChannels = dialog.findViewById(R.id.checkbox_dialog);
        // Ticking the checkbox asks for the server's channels to be removed too; the positive
        // button confirms.
        removeChannels.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Removal finishes off the main thread, so the test waits until no channel carries the
        // server's guid.
        List<ChannelModel> channels = waitFor(() -> onDb(() -> channelsOf(serverGuid)), List::isEmpty);
        assertTrue(channels.isEmpty());
        // Both the in-memory settings and the database must have lost the server.
        assertFalse(MainActivity.settings.hasServers());
        assertTrue(onDb(RegistratorScreensTest::addedServers).isEmpty());
    }

    /**
     * Types the server into a new RegistratorAccession and presses its add entry; returns the
     * server once it is saved.
     */
    private ServerEntity addServer(ScreenSetup setup, String host, String port, String user) throws Exception {
        // A fresh screen is used for each server added.
        RegistratorAccession accession = new RegistratorAccession();
        setup.navigateTo(accession);
        // The supplier is constant; only the check matters, so the preferences are looked up after
        // the screen is resumed.
        waitFor(() -> accession, Fragment::isResumed);

        type(accession.findPreference("preference_key_registrator_host"), host);
        type(accession.findPreference("preference_key_registrator_sdk_port"), port);
        type(accession.findPreference("preference_key_registrator_username"), user);
        Preference add = accession.findPreference("preference_key_add_registrator");
        // Calls the entry's click listener directly rather than clicking a view.
        add.getOnPreferenceClickListener().onPreferenceClick(add);

        // Waits for exactly one added server, so one addServer per test: a second call in the same
        // test would find two servers and never match.
        return waitFor(() -> onDb(RegistratorScreensTest::addedServers), list -> list.size() == 1).get(0);
    }

    /**
     * What the edit dialog does with the text when it is confirmed: the screen's change listener
     * takes it, then the field shows it.
     */
    private static void type(Preference preference, String text) {
        // As with a confirmed edit dialog, the text is stored only when the screen's listener
        // accepts it; a rejected value leaves the field unchanged.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text))
            ((EditTextPreference) preference).setText(text);
    }

    private ScreenSetup openSetup() throws Exception {
        // Setup is expected because nothing is configured yet; the cast fails if MainActivity
        // opens another screen.
        startMain(launcherIntent());
        // nothing is configured, so the Setup tab opens
        return waitFor(() -> (ScreenSetup) MainActivity.current_screen, Fragment::isResumed);
    }

    /**
     * Returns the first child fragment of Setup that is an instance of screenClass, or null while
     * none is there, and waits until it is resumed.
     */
    private static <T extends Fragment> T shown(ScreenSetup setup, Class<T> screenClass) throws Exception {
        return waitFor(() -> {
            for (Fragment fragment : setup.getChildFragmentManager().getFragments()) {
                if (screenClass.isInstance(fragment))
                    return screenClass.cast(fragment);
            }
            return null;
        }, Fragment::isResumed);
    }

    private static List<ServerEntity> addedServers() {
        // A null list from the DAO becomes an empty one, so callers can test size and isEmpty.
        List<ServerEntity> added = database().getServersDao().getAddedServers().blockingGet();
        return added == null ? new ArrayList<>() : added;
    }

    /**
     * Loads every channel and keeps those whose serverGuid equals the given one.
     */
    private static List<ChannelModel> channelsOf(String serverGuid) {
        List<ChannelModel> result = new ArrayList<>();
        for (ChannelModel channel : database().getChannelsDao().getAll().blockingGet()) {
            if (channel.getServerGuid().equals(serverGuid))
                result.add(channel);
        }
        return result;
    }

    private static MainDatabase database() {
        // The same database instance the app itself uses, taken from its app component.
        return TrassirApp.getInstance().getAppComponent().getDatabase();
    }

    // Room refuses the main thread
    private static <T> T onDb(Callable<T> query) throws Exception {
        // Each call submits the query to a new single-thread executor and waits at most
        // TIMEOUT_SECONDS; an exception thrown by the query comes back wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(query).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
