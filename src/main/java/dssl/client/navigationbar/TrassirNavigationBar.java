/*
 * Drives the navigation drawer and its toolbar button on behalf of a TrassirNavigationPresenter,
 * which calls back through the view contract. onAttach requires a NavigationRoot host as router,
 * onCreate builds the presenter, and onCreateView inflates the drawer and header. The host must
 * then call setUp, which alone creates mDrawerLayout and mDrawerToggle. balanceLabelType is shared
 * state deciding which header labels and money action show and whether balance text is accepted.
 * Most UI updates go through runOnUiThreadIfPossible and are dropped once detached.
 */
package dssl.client.navigationbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.navigation.NavigationView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.listeners.SimpleAnimatorListener;
import dssl.client.restful.Cloud;
import dssl.client.util.ResourceUtils;

import timber.log.Timber;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class TrassirNavigationBar extends Fragment implements TrassirNavigationContracts.TrassirNavigationViewContractor {
    private static int DEFAULT_ACTION_BAR_TOGGLE_ANIMATION = 350;

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set only by setUp; most methods use it and mDrawerToggle unchecked, while closeDrawer and
     * openDrawer test it for null.
     */
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Drawer view found by the id passed to setUp; opening, closing and isDrawerOpen all target
     * it.
     */
    private View mFragmentContainerView;

    private TextView userName;
    private TextView userBalance;

    private Unbinder unbinder;

    /**
     * Starts as MAIN_INDIVIDUAL, so a first switchToMainBalanceLabelForIndividual call returns
     * early without touching the views.
     */
    private TrassirNavigationContracts.BalanceLabelType balanceLabelType = TrassirNavigationContracts.BalanceLabelType.MAIN_INDIVIDUAL;

    private TrassirNavigationPresenter presenter;
    private NavigationRoot router;

    /**
     * Rejects a host that is not a NavigationRoot before calling super; the host is kept as router
     * for the presenter built in onCreate.
     */
    @Override
    public void onAttach(Context context) {
        if (!(context instanceof NavigationRoot)) {
            throw new IllegalArgumentException("Context should implement NavigationRoot interface");
        }
        super.onAttach(context);
        this.router = (NavigationRoot) context;
    }

    @Override
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Animated transition from 'Drawer indicator' button state to 'Home as up' button state
     */
    @Override
    public void setNavigationButtonAsUp() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity == null) {
            return;
        }

        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        // Indicator already off means the up button is showing, so there is nothing to animate.
        if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
            return;
        }

        // Animates arrow progress from its current value to 1, the full arrow; passing each value
        // to onDrawerSlide morphs only the icon and does not move the drawer.
        ValueAnimator slideAnimator = ValueAnimator.ofFloat(mDrawerToggle.getDrawerArrowDrawable().getProgress(), 1.0f);
        slideAnimator.setDuration(DEFAULT_ACTION_BAR_TOGGLE_ANIMATION);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.addUpdateListener(valueAnimator -> {
            float slideOffset = (Float) valueAnimator.getAnimatedValue();
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });

        slideAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The indicator is swapped for the up button only once the morph has finished
                // playing.
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        });
        slideAnimator.start();
    }

    /**
     * Animated transition from 'Home as up' button state to 'Drawer indicator' button state
     */
    @Override
    public void setNavigationButtonAsHome() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity == null) {
            return;
        }

        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        float curDrawerState = mDrawerToggle.getDrawerArrowDrawable().getProgress();
        // Returns early only when the indicator is on and progress is exactly 1.0; otherwise the
        // indicator is restored and progress animates down to 0, the hamburger shape.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && curDrawerState == 1.0f) {
            return;
        }

        // Adjust action bar button state
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Unlike setNavigationButtonAsUp, the buttons are switched before animating, so no end
        // listener is needed.
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // Setup animation
        ValueAnimator slideAnimator = ValueAnimator.ofFloat(curDrawerState, 0.0f);
        slideAnimator.setDuration(DEFAULT_ACTION_BAR_TOGGLE_ANIMATION);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.addUpdateListener(valueAnimator -> {
            float slideOffset = (Float) valueAnimator.getAnimatedValue();
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });

        slideAnimator.start();
    }

    @Override
    public void disableNavigation() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity == null) {
            return;
        }

        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        actionBar.hide();
    }

    @Override
    public void setNavigationButtonProgress(float percent) {
        // Drives the icon directly, e.g. percent 0.25 gives slide offset 0.75, first swapping the
        // up button back to the indicator if needed; unlike the animated methods it assumes an
        // attached activity with an action bar.
        if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }

        mDrawerToggle.onDrawerSlide(mDrawerLayout, 1 - percent);
    }

    @Override
    public void setNavigationItemCounter(int itemId, String value) {
        // The menu item and its action view must exist; the text is posted to the label's own
        // queue, so it lands on the UI thread from any caller.
        MenuItem menuItem = mNavigationView.getMenu().findItem(itemId);
        final TextView itemLabel = (TextView) menuItem
                .getActionView()
                .findViewById(R.id.navigation_item_counter);

        itemLabel.post(() -> itemLabel.setText(value));
    }

    @Override
    public void setCloudLoginLabel(final String cloudUserName, final boolean authorized) {
        // Shows exactly one of the signed-in and signed-out groups; when authorized the name is
        // set, and legal-entity and partner modes also hide the money action.
        runOnUiThreadIfPossible(() -> {
            Menu menu = mNavigationView.getMenu();
            menu.setGroupVisible(R.id.menu_section_cloud_signed_in, authorized);
            menu.setGroupVisible(R.id.menu_section_cloud_signed_out, !authorized);

            if (authorized) {
                userName.setText(cloudUserName);
                if (balanceLabelType == TrassirNavigationContracts.BalanceLabelType.MAIN_LEGAL_ENTITY
                        || balanceLabelType ==  TrassirNavigationContracts.BalanceLabelType.MAIN_VAR_PARTNER) {
                    setActionMoneyVisible(false);
                }
            }
            mNavigationView.invalidate();
        });
    }

    @Override
    public void setCloudAvailabilityIndicator(boolean available) {
        runOnUiThreadIfPossible(() -> {
            MenuItem cloudItem = mNavigationView.getMenu().findItem(R.id.menu_action_cloud);

            // Swaps between filled and outlined cloud icons; skipped when the item is missing or
            // the fragment has no context.
            if (cloudItem != null) {
                int drawableId =  available ? R.drawable.ic_cloud : R.drawable.ic_cloud_outlined;
                Context context = getContext();
                if (context != null) {
                    cloudItem.setIcon(context.getResources().getDrawable(drawableId));
                }
            }
        });
    }

    /**
     * Each switchTo method returns if already in that mode, records the mode at once, then posts
     * the view changes; when detached the mode still changes but the views stay as they were.
     */
    @Override
    public void switchToBalanceLabelNoUser() {
        if (balanceLabelType == TrassirNavigationContracts.BalanceLabelType.NO_USER) {
            return;
        }

        balanceLabelType = TrassirNavigationContracts.BalanceLabelType.NO_USER;
        runOnUiThreadIfPossible(() -> {
            userName.setVisibility(View.GONE);
            if (userBalance != null) {
                userBalance.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Visibility by mode: individual shows name, balance and money action; partner shows only the
     * name; legal entity shows name and balance without money action; no user hides name and
     * balance and leaves the money action unchanged.
     */
    @Override
    public void switchToMainBalanceLabelForIndividual() {
        if (balanceLabelType == TrassirNavigationContracts.BalanceLabelType.MAIN_INDIVIDUAL) {
            return;
        }

        balanceLabelType = TrassirNavigationContracts.BalanceLabelType.MAIN_INDIVIDUAL;
        runOnUiThreadIfPossible(() -> {
            userName.setVisibility(View.VISIBLE);
            if (userBalance != null) {
                userBalance.setVisibility(View.VISIBLE);
            }
            setActionMoneyVisible(true);
        });
    }

    @Override
    public void switchToMainBalanceLabelForVarPartner() {
        if (balanceLabelType == TrassirNavigationContracts.BalanceLabelType.MAIN_VAR_PARTNER) {
            return;
        }

        balanceLabelType = TrassirNavigationContracts.BalanceLabelType.MAIN_VAR_PARTNER;
        runOnUiThreadIfPossible(() -> {
            userName.setVisibility(View.VISIBLE);
            if (userBalance != null) {
                userBalance.setVisibility(View.GONE);
            }
            setActionMoneyVisible(false);
        });
    }

    @Override
    public void switchToMainBalanceLabelForLegalEntity() {
        if (balanceLabelType == TrassirNavigationContracts.BalanceLabelType.MAIN_LEGAL_ENTITY) {
            return;
        }

        balanceLabelType = TrassirNavigationContracts.BalanceLabelType.MAIN_LEGAL_ENTITY;
        runOnUiThreadIfPossible(() -> {
            userName.setVisibility(View.VISIBLE);
            if (userBalance != null) {
                userBalance.setVisibility(View.VISIBLE);
            }
            setActionMoneyVisible(false);
        });
    }

    /**
     * Uses router from onAttach, which therefore must already have run, plus a new data-layer
     * doorway and the Cloud singleton.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new TrassirNavigationPresenter(this,
                router,
                new TrassirNavigationDataLayerDoorway(),
                Cloud.getInstance());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the returned view itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.navigation_bar, container, false);
        // The Unbinder is kept for onDestroy; the navigation and header views below are looked up
        // by hand.
        unbinder = ButterKnife.bind(this, view);

        mNavigationView = view.findViewById(R.id.navigation_view);

        View headerView = mNavigationView.getHeaderView(0);

        userName = headerView.findViewById(R.id.name);
        userBalance = headerView.findViewById(R.id.balance);

        // A tap passes the item id to the presenter via selectItem and closes all drawers;
        // returning true shows the item as selected.
        mNavigationView.setNavigationItemSelectedListener(item -> {
            selectItem(item.getItemId());
            mDrawerLayout.closeDrawers();
            return true;
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.viewReadyToUse();
    }

    @Override
    public void onDestroy() {
        // The presenter is released before bindings are cleared; this relies on onCreateView
        // having set unbinder.
        presenter.viewWillBeDestroyed();
        unbinder.unbind();
        super.onDestroy();
    }

    /**
     * While the drawer is open, asks the drawer layout's parents not to intercept touches and
     * lifts that on close; neither callback does this once the fragment is no longer added.
     */
    private class TrassirActionBarDrawerToggle extends ActionBarDrawerToggle {

        TrassirActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            if (!isAdded()) {
                return;
            }

            mDrawerLayout.requestDisallowInterceptTouchEvent(false);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            if (!isAdded()) {
                return;
            }

            mDrawerLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Must run after the views exist and before any toggle-dependent method. The toolbar comes
     * from MainActivity.context, which must be a MainActivity; in up-button mode, toolbar
     * navigation clicks go to its back handling.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Set up the drawer.
        mDrawerToggle = new TrassirActionBarDrawerToggle(
                getActivity(),
                                /* host Activity */
                mDrawerLayout,
                                /* DrawerLayout object */
                ((MainActivity) MainActivity.context).mToolbar,
                R.string.navigation_drawer_open,
                                /* "open drawer" description */
                R.string.navigation_drawer_close
                                /* "close drawer" description */
        );
        mDrawerToggle.setToolbarNavigationClickListener(
                view -> ((MainActivity) MainActivity.context).onBackPressed());

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(() -> mDrawerToggle.syncState());

        // Registering the toggle as drawer listener keeps the icon in step with manual swipes.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    public void setMainBalanceLabelText(String text, final boolean isUserCredit) {
        // Accepted only in individual and legal-entity modes; in other modes the text is logged
        // and dropped, so switching into those modes later shows whatever text was set earlier.
        if (balanceLabelType != TrassirNavigationContracts.BalanceLabelType.MAIN_INDIVIDUAL
                && balanceLabelType != TrassirNavigationContracts.BalanceLabelType.MAIN_LEGAL_ENTITY) {
            Timber.w("Attempted to set main balance label text, while showing label of another type");
            return;
        }

        runOnUiThreadIfPossible(() -> {
            // Success colour when the user is in credit, error colour otherwise.
            int textColor = isUserCredit
                    ? ResourceUtils.safeGetColor(R.color.colorSuccess)
                    : ResourceUtils.safeGetColor(R.color.colorError);

            if (userBalance != null) {
                userBalance.setText(text);
                userBalance.setTextColor(textColor);
            }
        });
    }

    @Override
    public void updateMenu() {
        runOnUiThreadIfPossible(() -> {
            // Only main-section items are re-evaluated: the presenter sets each one's visibility
            // and refreshes counters of visible ones; the cloud label is renewed afterwards.
            Menu menu = mNavigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getGroupId() == R.id.menu_section_main) {
                    menuItem.setVisible(presenter.selectVisibilityForMenuItem(menuItem.getItemId()));
                    if (menuItem.isVisible()) {
                        presenter.updateCounterLabelForMenuItem(menuItem);
                    }
                }
            }

            presenter.renewCloudStateLabel();
        });
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    /**
     * The value passed in is a menu item id, as the navigation listener sends item.getItemId();
     * the drawer closes before the presenter is told.
     */
    public void selectItem(int position) {

        if (mDrawerLayout != null) {
            closeDrawer();
        }

        presenter.onNavigationDrawerItemSelected(position);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home taps while the drawer indicator is on; with it off, home falls
        // through to the activity's back handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setActionMoneyVisible(boolean visible) {
        MenuItem actionMoneyItem = mNavigationView.getMenu().findItem(R.id.menu_action_money);
        if (actionMoneyItem != null) {
            actionMoneyItem.setVisible(visible);
        }
    }

    /**
     * When detached the runnable is dropped; when already on the UI thread, runOnUiThread runs it
     * immediately instead of posting.
     */
    private void runOnUiThreadIfPossible(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
