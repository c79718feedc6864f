/*
 * Robolectric tests that inflate the main screen and the navigation drawer layouts and check that
 * the views and menu items other code looks up by id are present, with the expected types. The
 * first test replaces the drawer's fragment with a plain view so that the layout can be inflated
 * without an activity. The second inflates the drawer layout directly and checks its menu counters
 * and header labels.
 */
package dssl.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {
    /**
     * Material views are inflated against the app theme by wrapping the application context in it.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void mainLayoutHoldsTheScreenContainerAndTheBottomNavigationSections() {
        // A clone keeps the factory off the shared inflater, which accepts only one factory.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // The drawer <fragment> needs MainActivity as its host; a plain view with its id stands in for it.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context viewContext, AttributeSet attrs) {
                // Returning null lets the inflater build every other tag as usual.
                return "fragment".equals(name) ? new View(viewContext, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
                // The older factory call goes through the same rule.
                return onCreateView(null, name, viewContext, attrs);
            }
        });
        // With no parent, the root's own layout params are dropped, while its children keep the
        // params their parents created.
        View root = inflater.inflate(R.layout.activity_main, null);

        View screenContainer = root.findViewById(R.id.screen_container);
        assertTrue(screenContainer instanceof FrameLayout);
        // MainActivity moves the container below or under the toolbar with RelativeLayout rules.
        assertTrue(screenContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertNotNull(root.findViewById(R.id.main_toolbar));
        assertNotNull(root.findViewById(R.id.navigation_drawer));

        BottomNavigationView bottomNavigation = root.findViewById(R.id.bottom_navigation);
        Menu menu = bottomNavigation.getMenu();
        // Each of the five bottom navigation sections must be in the menu.
        for (int section : new int[]{R.id.menu_action_wall, R.id.menu_action_review, R.id.menu_action_cloud,
                R.id.menu_action_alarms, R.id.menu_action_settings}) {
            assertNotNull(menu.findItem(section));
        }
    }

    // The navigation fragment's setNavigationItemCounter writes into the action view of these drawer items, and
    // the fragment takes the user's name and balance labels from the drawer header.
    @Test
    public void drawerCarriesTheCounterLabelsAndTheAccountHeader() {
        View drawer = LayoutInflater.from(context).inflate(R.layout.navigation_bar, null);
        NavigationView navigationView = drawer.findViewById(R.id.navigation_view);

        for (int item : new int[]{R.id.menu_action_wall, R.id.menu_action_review, R.id.menu_action_alarms,
                R.id.menu_action_services}) {
            // A missing item or action view throws instead of failing an assertion, and that still
            // fails the test.
            View counter = navigationView.getMenu().findItem(item).getActionView().findViewById(R.id.navigation_item_counter);
            assertTrue(counter instanceof TextView);
        }
        // The header checked is the first one added to the view.
        View header = navigationView.getHeaderView(0);
        assertTrue(header.findViewById(R.id.name) instanceof TextView);
        assertTrue(header.findViewById(R.id.balance) instanceof TextView);
    }
}
