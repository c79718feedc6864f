/*
 * Fragment that lists purchasable products and a promo code field, forwarding taps and lifecycle
 * events to the injected presenter and rendering its callbacks. onAttach injects dependencies,
 * hands this view to the presenter and registers the presenter as a purchase listener with the
 * BillingManager; onDetach undoes both. Most presenter callbacks post their work to the activity's
 * UI thread. Messages, errors and the loading indicator share one snackbar slot: showing a new bar
 * first slides the current one down and out, then slides the new one up from the bottom.
 */
package dssl.client.billing;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import dagger.android.support.AndroidSupportInjection;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.databinding.BillingItemBinding;
import dssl.client.widgets.CustomSnackbar;
import dssl.client.widgets.CustomSnackbarContentLayout;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class BillingScreen extends BillingContracts.BillingView {

    @Inject BillingContracts.IBillingPresenter presenter;
    @Inject BillingManager billingManager;

    @BindView(R.id.promo_code_view)      PromocodeView promoView;
    @BindView(R.id.available_purchases_list)  LinearLayout availablePurchases;

    /**
     * The bar currently shown, or null; only showSnackBar and dismissSnackBar assign it.
     */
    CustomSnackbar snackbar;
    /**
     * Action to run when the dismiss animation ends; it is read at that moment, so a later dismiss
     * call replaces what an earlier pending animation will run.
     */
    Runnable snackbarEndAction;

    private @Nullable ViewGroup containedView;

    public static BillingScreen newInstance() {
        return new BillingScreen();
    }

    /**
     * Parent container from onCreateView, used as the anchor for every snackbar.
     */
    private ViewGroup viewContainer;

    public BillingScreen() {
        setSectionId(R.layout.billing_screen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The margins come from a dimension resource that can differ per configuration, so they
        // are reapplied to the scroll view on each change.
        View billingScrollView = containedView.findViewById(R.id.billingScrollView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) billingScrollView.getLayoutParams();
        params.leftMargin = (int)getResources().getDimension(R.dimen.billing_content_margin);
        params.rightMargin = (int)getResources().getDimension(R.dimen.billing_content_margin);
        billingScrollView.setLayoutParams(params);
    }

    @Override
    public void onPossiblePurchasesLoadedWithError(String message) {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            Timber.i("Billing.onPossiblePurchasesLoadedWithError");
            CustomSnackbar snackbar = CustomSnackbar.make(viewContainer, message, Snackbar.LENGTH_INDEFINITE);
            // Retry reruns viewWillResume, which requests products again only while the cache is
            // empty and billing is available.
            snackBarSetAction(snackbar, getResources().getString(R.string.retry), v -> presenter.viewWillResume());

            showSnackBar(snackbar);
            ((LinearLayout) availablePurchases.getParent()).setVisibility(View.GONE);
        });
    }

    @Override
    public void onAttach(Context context) {
        // Injection comes first so presenter and billingManager are set before they are used
        // below.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);

        presenter.takeView(this);
        // The presenter itself receives purchase results; the cast relies on the injected
        // presenter also implementing PurchaseListener.
        billingManager.addPurchaseListener((BillingApi.PurchaseListener) presenter);
    }

    @Override
    public void onDetach() {
        // Mirrors onAttach so the presenter stops receiving purchase callbacks for this screen.
        presenter.dropView();
        billingManager.removePurchaseListener((BillingApi.PurchaseListener) presenter);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.i("Billing.onCreateView");
        containedView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        // Binds promoView and availablePurchases from the inflated layout; they are null until
        // this runs.
        ButterKnife.bind(this, containedView);

        // The code is read from the field when the button is tapped, not when the listener is set.
        promoView.setOnApplyClickListener(v -> presenter.enteredPromocode(promoView.getPromoCode()));

        this.viewContainer = container;
        return containedView;
    }

    @Override
    public void showLoading() {
        CustomSnackbar snackbar = CustomSnackbar.make(this.viewContainer, getResources().getString(R.string.billing_loading),
                Snackbar.LENGTH_INDEFINITE);
        // Indeterminate horizontal bar tinted with the primary colour, placed inside the loading
        // snackbar.
        ProgressBar loadingIndicator = new ProgressBar(MainActivity.context, null, android.R.attr.progressBarStyleHorizontal);
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // A 6 dp negative top margin converted to pixels for the current density, e.g. -12 px at
        // density 2.0, shifts the bar upward.
        int d = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -6, getResources().getDisplayMetrics());
        lp.topMargin = d;

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // With zero padding the match-parent bar spans the snackbar's full width.
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.addView(loadingIndicator, lp);

        showSnackBar(snackbar);
    }

    @Override
    public void dismissLoading() {
        dismissSnackBar(null);
    }

    @Override
    public void onStart() {
        Timber.i("Billing.onStart");
        super.onStart();
        final MainActivity activity = (MainActivity) getActivity();
        if (null == activity) {
            return;
        }

        // The bottom tab bar is hidden while this screen is started and restored in onStop; resize
        // mode shrinks the window when the keyboard opens.
        activity.setBottomTabBarVisibilityIfPossible(false, true);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) MainActivity.context).setBottomTabBarVisibilityIfPossible(true, true);
        // Any visible snackbar is slid away when the screen stops.
        dismissSnackBar(null);
    }

    @Override
    public void onResume() {
        Timber.i("Billing.onResume");
        super.onResume();

        // Products are requested on resume only when recreated is not set.
        if (!recreated) {
            presenter.viewWillResume();
        }
    }

    @Override
    public String getScreenTitle()
    {
        return MainActivity.context.getString(R.string.billing);
    }

    // IBillingView

    @Override
    public void showPurchases(List<BillingPossiblePurchaseEntity> purchases) {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            // The list is rebuilt from scratch each time, so repeated calls never stack duplicate
            // rows.
            availablePurchases.removeAllViews();
            this.dismissSnackBar(null);

            ((LinearLayout) availablePurchases.getParent()).setVisibility(View.VISIBLE);
            for (BillingPossiblePurchaseEntity purchase : purchases) {
                BillingItemBinding binding = DataBindingUtil.inflate(getLayoutInflater(),
                        R.layout.billing_item, availablePurchases, false);
                // PaymentItem turns the entity into display strings for the data-bound item
                // layout; a tap passes that entity's SkuDetails to the presenter.
                binding.setProduct(new PaymentItem(purchase));
                View view = binding.getRoot();

                //set the click listener for the button
                view.setOnClickListener(v -> presenter.onSelectItem(purchase.getSkuDetails()));

                this.availablePurchases.addView(view);
            }

            this.availablePurchases.invalidate();
        });
    }

    @Override
    public void pushMessage(String msg) {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            CustomSnackbar snackbar = CustomSnackbar.make(this.viewContainer, msg, Snackbar.LENGTH_INDEFINITE);
            // Message bars are indefinite and stay until the user taps OK, which slides them away.
            snackBarSetAction(snackbar, getResources().getString(R.string.ok),  v -> { this.dismissSnackBar(null); });
            showSnackBar(snackbar);
        });
    }

    @Override
    public void clearPromoCode() {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> promoView.clearPromoCode());
    }

    @Override
    public void showPromocodeError(String msg) {
        // A 500 ms vibration plus a shake animation of the promo field signal the error.
        Vibrator v = (Vibrator) MainActivity.context.getSystemService(Context.VIBRATOR_SERVICE);
        if (null != v) {
            v.vibrate(500);
        }

        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            Animation shake = AnimationUtils.loadAnimation(MainActivity.context, R.anim.shake);
            promoView.startAnimation(shake);
        });
    }

    private void dismissSnackBar(Runnable endAction) {
        // Empties the slot right away so a second dismiss finds nothing to animate, then slides
        // the old bar down and dismisses it once the animation ends.
        MainActivity.runOnMainThread(() -> {
            snackbarEndAction = endAction;
            CustomSnackbar snackbar = this.snackbar;
            this.snackbar = null;
            if (null == snackbar) {
                return;
            }

            Point size = new Point();
            ((MainActivity) MainActivity.context).getWindowManager().getDefaultDisplay().getSize(size);
            // The display height from getSize is the y the view moves to, which places it below
            // the visible area.
            snackbar.getView().animate().y(size.y).setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            snackbar.getView().setVisibility(View.INVISIBLE);
                            snackbar.dismiss();
                            if(snackbarEndAction != null) {
                                snackbarEndAction.run();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }
            );
        });
    }

    private void showSnackBar(CustomSnackbar snackbar) {
        // Deferred show step, run either directly on the main thread or as the end action of
        // dismissing the current bar.
        Runnable actualShowSnackBar = () -> {
            if (null == snackbar) {
                return;
            }

            // Kept invisible until onShown has moved it below the screen, so it does not flash at
            // its final position.
            snackbar.getView().setVisibility(View.INVISIBLE);
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<CustomSnackbar>() {
                @Override
                public void onShown(CustomSnackbar bar) {
                    super.onShown(bar);

                    // If the slot was emptied between show and onShown, the slide-in is skipped.
                    if (null == BillingScreen.this.snackbar) {
                        return;
                    }

                    Point size = new Point();
                    ((MainActivity) MainActivity.context).getWindowManager().getDefaultDisplay().getSize(size);
                    // Slide-in: remember the laid-out y, jump to the bottom of the display, make
                    // visible and animate back; the callback then removes itself so it runs once.
                    float y = bar.getView().getY();
                    bar.getView().setY(size.y);
                    bar.getView().setVisibility(View.VISIBLE);
                    bar.getView().animate().y(y);

                    bar.removeCallback(this);
                }
            });
            this.snackbar = snackbar;
            snackbar.show();
        };

        // With a bar already showing, the new one appears only after the old one has slid out.
        if (this.snackbar != null){
            this.dismissSnackBar(actualShowSnackBar);
        } else {
            MainActivity.runOnMainThread(actualShowSnackBar);
        }
    }

    private void snackBarSetAction(CustomSnackbar snackbar, String actionText, View.OnClickListener onClickAction) {
        // Reaches the action text view inside the first child of the snackbar view, which must be
        // a CustomSnackbarContentLayout.
        TextView txtView = (TextView) ((CustomSnackbarContentLayout) ((FrameLayout) snackbar.getView()).getChildAt(0))
                .findViewById(R.id.snackbar_action);
        txtView.setVisibility(View.VISIBLE);
        txtView.setText(actionText);
        txtView.setOnClickListener(onClickAction);
    }
}
