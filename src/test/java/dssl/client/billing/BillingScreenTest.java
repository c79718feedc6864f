package dssl.client.billing;

import static dssl.client.jobs.RunningApp.launcherIntent;
import static dssl.client.jobs.RunningApp.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import dssl.client.MainActivity;
import dssl.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The top-up screen reaches the store through the billing manager that its activity binds; with no
 * store on this machine it offers no purchases and loads none.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingScreenTest {

    @Before
    public void setUp() {
        // MainActivity keeps its screen in static fields, which outlive one test
        MainActivity.current_screen = null;
        MainActivity.currentScreenSection = -1;
        // Every billing request answers BILLING_UNAVAILABLE, as on a phone without the store. This
        // sets the billing client's test response code before the activity binds the manager.
        BillingClient.setTestResponseCode(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
    }

    @Test
    public void openingBillingBindsManagerAndShowsStoreUnavailable() throws Exception {
        MainActivity main = startMain(launcherIntent()).get();

        main.onNavigationDrawerItemSelected(R.id.menu_action_money);
        // Runs the queued main-thread work, so the screen is shown and its manager bound before
        // the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(MainActivity.current_screen instanceof BillingScreen);
        BillingScreen billing = (BillingScreen) MainActivity.current_screen;
        // An unbound manager reports billing as supported; a bound one learned from the store
        // that it is unavailable.
        assertFalse(billing.billingManager.isBillingSupported());
        // No loading is started and no purchases are offered.
        assertNull(billing.snackbar);
        View purchases = billing.requireView().findViewById(R.id.available_purchases_list);
        assertEquals(0, ((ViewGroup) purchases).getChildCount());
        // With nothing to buy, the list's parent is hidden, not only left empty.
        assertEquals(View.GONE, ((View) purchases.getParent()).getVisibility());
    }
}
