/*
 * Runs a two-pane setup screen through a child FragmentManager. onViewCreated fills the headers
 * pane and, on tablets, the content pane. navigateTo, setRootFragment and the back-press methods
 * replace whatever sits in the content container, recording back stack entries named after the
 * fragment being left. A back stack listener registered in onCreate keeps currentFragment pointing
 * at that container's fragment and refreshes the title and navigation state after each change.
 */
package dssl.client.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.interfaces.NestedNavigation;

import java.util.EnumSet;

import timber.log.Timber;

/**
 * Settings-style screen with a headers pane and a content pane. On phones the content
 * replaces the headers in the same container; on tablets both panes are shown side by side.
 */
public abstract class AdaptiveSetupScreen extends Screen implements NestedNavigation {
  protected Fragment headersFragment = null;

  private FragmentManager childFragmentManager;

  private Fragment currentFragment = null;

  public AdaptiveSetupScreen() {
    screenSection = MainActivity.ScreenSectionSetup;
    setSectionId(MainActivity.isPhoneDevice() ? R.layout.screen_setup_phone : R.layout.screen_setup_tablet);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    childFragmentManager = getChildFragmentManager();
  }

  @Override
  public void onAttachFragment(Fragment childFragment) {
    updateNavigationState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // childFragmentManager is set in onAttach, which the fragment lifecycle runs before onCreate.
    childFragmentManager.addOnBackStackChangedListener(this::updateCurrentFragment);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    adaptViewForOrientation(getResources().getConfiguration().orientation);

    // After recreation the child manager restores its own fragments, so only currentFragment is
    // recovered here. Adding them again would stack duplicates.
    if (childFragmentManager.getFragments().size() > 0) {
      currentFragment = childFragmentManager.findFragmentById(getContentId());
      return;
    }

    headersFragment = createHeadersFragment();
    final FragmentTransaction transaction = childFragmentManager.beginTransaction()
        .add(R.id.PreferenceHeaders, headersFragment);
    // On phones only the headers are added, and they count as the current content.
    if (MainActivity.isTablet()) {
      currentFragment = createContentFragment();
      transaction.add(R.id.PreferenceContent, currentFragment);
    } else {
      currentFragment = headersFragment;
    }
    transaction.commitAllowingStateLoss();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    adaptViewForOrientation(newConfig.orientation);
  }

  @Override
  protected EnumSet<ScreenFlag> getScreenFlags() {
    // On phones the screen takes the visible child Screen's flags but swaps the child's position
    // flags for its own initial set.
    if (!MainActivity.isTablet() && currentFragment instanceof Screen) {
      final EnumSet<ScreenFlag> flags = ((Screen) currentFragment).getScreenFlags();
      flags.remove(ScreenFlag.PARENT_DRIVEN);
      flags.remove(ScreenFlag.CHILD_SCREEN);
      flags.remove(ScreenFlag.ROOT_SCREEN);
      flags.addAll(ScreenFlag.getInitialSet(isRootScreen()));
      return flags;
    }
    return super.getScreenFlags();
  }

  @Override
  public void updateScreenTitle() {
    final String headerTitleId = getScreenTitle();
    if (currentFragment != null && currentFragment.isAdded()) {
      // On phone devices the title comes from the current child, which must implement IScreen or
      // the cast throws.
      setScreenTitle(MainActivity.isPhoneDevice() ? ((IScreen)currentFragment).getScreenTitle() : headerTitleId);
    }
  }

  /**
   * Returns before calling getView() on phones. Otherwise both containers must exist with
   * LinearLayout parameters.
   */
  private void adaptViewForOrientation(int orientation) {
    if (MainActivity.isPhoneDevice()) {
      return;
    }

    // For example, portrait gives weights of 0.4 to the headers and 0.6 to the content, and
    // landscape gives 0.3 and 0.7.
    final float headerPortion = (orientation == Configuration.ORIENTATION_PORTRAIT)? 0.4f : 0.3f;

    View preferenceHeaders = getView().findViewById(R.id.PreferenceHeaders);
    LinearLayout.LayoutParams headersParams = (LinearLayout.LayoutParams)
            preferenceHeaders.getLayoutParams();
    headersParams.weight = headerPortion;
    preferenceHeaders.setLayoutParams(headersParams);

    View preferenceContent = getView().findViewById(R.id.PreferenceContent);
    LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)
            preferenceContent.getLayoutParams();
    contentParams.weight = 1 - headerPortion;
    preferenceContent.setLayoutParams(contentParams);
  }

  @Override
  public void leave() {
    Timber.i("SetupStyledScreen.leave");
    Timber.d(getClass().getSimpleName(), "leave");
    final boolean isTablet = MainActivity.isTablet();
    try {
      final FragmentTransaction transaction = childFragmentManager.beginTransaction();
      final Fragment headersFragment = childFragmentManager.findFragmentById(R.id.PreferenceHeaders);
      if (headersFragment != null) {
        transaction.remove(headersFragment);
      }

      // Tablets keep their content fragment. Phones also remove whatever sits in
      // PreferenceContent.
      if (!isTablet) {
        final Fragment contentFragment = childFragmentManager.findFragmentById(R.id.PreferenceContent);
        if (contentFragment != null) {
          Timber.d("remove PreferenceContent: " + contentFragment.getClass().getSimpleName());
          transaction.remove(contentFragment);
        }

      }

      transaction.commitAllowingStateLoss();
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.leave();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_" + 19917 + "_KEY", "WORKAROUND_FOR_BUG_" + 19917 + "_VALUE");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void setRootFragment(Fragment fragment) {
    // The queued pop runs before the replace below, so the new root starts from an empty stack.
    popToRoot();
    final FragmentTransaction transaction = childFragmentManager.beginTransaction()
        .replace(getContentId(), fragment);
    if (!MainActivity.isTablet()) {
      transaction.addToBackStack(currentFragment.getClass().getSimpleName());
    }
    transaction.commitAllowingStateLoss();

    // No back stack entry is recorded on tablets, so the listener will not fire and
    // currentFragment is set here directly.
    if (MainActivity.isTablet()) {
      updateCurrentFragment(fragment);
    }
  }

  @Override
  public void navigateTo(Fragment fragment) {
    navigateTo(fragment, true);
  }

  @Override
  public void navigateTo(Fragment fragment, boolean addToBackStack) {
    final int backStackEntryCount = childFragmentManager.getBackStackEntryCount();
    // A null-named entry comes from navigateTo with addToBackStack false. It is popped first, so
    // that step is replaced instead of piling up. For example, from headers H, navigateTo(A,
    // false) then navigateTo(B) leaves one entry, and Back from B returns to H.
    if (backStackEntryCount > 0 && childFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName() == null) {
      childFragmentManager.popBackStack(); // a back stack entry without a name is discarded
    }

    childFragmentManager.beginTransaction()
        .replace(getContentId(), fragment)
        .addToBackStack(addToBackStack ? currentFragment.getClass().getSimpleName() : null)
        .commitAllowingStateLoss();
  }

  @Override
  public boolean contentNavigateBack() {
    return childFragmentManager.popBackStackImmediate();
  }

  @Override
  public void openFromBackStack(Class<? extends Fragment> aClass) {
    // Pops through the matching entry, showing that fragment again. For example, from H,
    // navigateTo(A) records "H" and navigateTo(B) records "A". openFromBackStack(A.class) then
    // undoes the second step and shows A.
    childFragmentManager.popBackStack(aClass.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  protected abstract Fragment createHeadersFragment();

  protected abstract Fragment createContentFragment();

  @Override
  public boolean performInnerBackPressed() {
    // Returns false when there is nothing to pop, leaving Back to the caller. A child Screen first
    // gets the press; if it declines, it is told to leave before its entry is popped.
    if (childFragmentManager != null && childFragmentManager.getBackStackEntryCount() != 0) {
      if (currentFragment instanceof Screen) {
        final Screen screen = (Screen) currentFragment;
        if (screen.performInnerBackPressed()) {
          return true;
        } else {
          screen.leave();
        }
      }

      return contentNavigateBack();
    }

    return false;
  }

  @Override
  public void popToRoot() {
    // A null name with the inclusive flag pops every entry.
    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  @Override
  protected boolean isRootScreen() {
    return super.isRootScreen() && (childFragmentManager.getBackStackEntryCount() == 0);
  }

  private void updateCurrentFragment() {
    // Called by the back stack listener; it reads whichever fragment now fills the content
    // container.
    final Fragment fragment = childFragmentManager.findFragmentById(getContentId());
    updateCurrentFragment(fragment);
  }

  private void updateCurrentFragment(Fragment fragment) {
    currentFragment = fragment;

    updateScreenTitle();
    updateNavigationState();
  }

  private int getContentId() {
    // Phones reuse the headers container for content, so replacing into it hides the headers until
    // Back.
    return MainActivity.isTablet() ? R.id.PreferenceContent : R.id.PreferenceHeaders;
  }
}
