/*
 * Runs the cloud sign-in screen: a login form with username, password, a sign toggle, Google
 * sign-in and a register button, plus an optional WebView that shows the cloud's mobile site once
 * a session exists. onCreateView takes the Cloud singleton, reads the ENABLE_WEB_PAGE_KEY argument
 * and builds the WebView; onStart binds the switcher and status views, picks the page to show and
 * subscribes to cloud session events. Session handlers update the status text and sign toggle. In
 * web mode, cloudSessionAvailable loads a loader page that stores login and session JSON in
 * localStorage and redirects to the cloud home. onPageFinished then flips the ViewSwitcher to the
 * web page. The flags cloudPageAreLoadedFinish and cloudPageJavascriptStarting are shared by the
 * page callbacks, the session handlers and logout, and decide when the loader is reloaded.
 */
package dssl.client.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.SignInButton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.dialogs.DebugConnectionLog;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.featuretoggle.FeatureToggleRegistry;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.widgets.AdvancedWebView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the AdvancedWebView listener for page start, finish and error, and as the click listener
 * for the Google and register buttons.
 */
public class ScreenCloud extends NestedScreen implements AdvancedWebView.Listener, View.OnClickListener{
	/**
	 * Set by whoever owns the screen; only the register button's click uses it.
	 */
	@Nullable
	public ScreenCloudRouter router;

	/**
	 * Cloud singleton, assigned in onCreateView; nearly every other method reads it, so they must
	 * not run before the view is created.
	 */
	private Cloud cloud;
	/**
	 * Match-parent params, shared by the WebView inside its container and by the fullscreen
	 * custom-view container.
	 */
	final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	@Nullable private TextInputLayout usernameField;
	@Nullable private TextInputLayout passwordField;
	@Nullable private MaterialButton cloudSignButton;
	@Nullable private SignInButton googleSignInButton;
	@Nullable private Button registerTextButton;

	/**
	 * The page the screen means to show, set by switchToCloudWebPage and switchToCloudLogin.
	 * onStart compares it with the switcher's actual child to restore the right page after a
	 * restart.
	 */
	private int currentPage = 0;
	private final static int CloudLoginPage = 0;
	private final static int CloudWebPage = 1;

	/**
	 * Created by prepareCloudBrowser only in web mode; otherwise it stays null, which is why
	 * callers check it first.
	 */
	private AdvancedWebView cloudWebPageView;
	@Nullable private ViewSwitcher contentSwitcher;
	@Nullable private ScrollView cloudLoginContentLayout;
	@Nullable private FrameLayout cloudPageContentLayout;
	@Nullable private TextView cloudConnectionState;

	@Nullable private ProgressBar cloudPageLoadingIndicator;
	/**
	 * Becomes true on the first finished real page after the loader; errors, logout and session
	 * loss reset it. cloudSessionAvailable reloads the loader only while it is false.
	 */
	private boolean cloudPageAreLoadedFinish;
	/**
	 * True from the moment the loader page is queued until a real page finishes or an error
	 * arrives; onPageStarted shows the loading indicator only while it is set.
	 */
	private boolean cloudPageJavascriptStarting;
	/**
	 * Guard that makes subscribeToCloudEvents and unsubscribeFromCloudEvents safe to call twice.
	 */
	private boolean subscribedToCloudAvailabilityChanges = false;
	/**
	 * Set by cloudLogin and consumed once by cloudSessionAvailable, so only a sign-in the user
	 * started pops the navigation stack on success.
	 */
	private boolean userStartSignin = false;
	/**
	 * Read from the arguments in onCreateView and false when absent; it chooses between form-only
	 * mode and web mode.
	 */
	private boolean webPageEnabled = false;

	public static final String ENABLE_WEB_PAGE_KEY = "enableCloudWebPage";
	/**
	 * Request code for the Google sign-in intent, matched again in onActivityResult.
	 */
	private static final int RESULT_CODE_GOOGLE_SIGN_IN = 100;


	public ScreenCloud() {
		this.screenSection = MainActivity.ScreenSectionCloud;
		this.setSectionId(R.layout.screen_cloud);
		this.addFlag(ScreenFlag.TRANSPARENT_NAVIGATION_BAR);
	}

	/**
	 * Reuses the fragment's arguments bundle when one exists, so any other entries survive;
	 * otherwise it creates a new bundle holding only the web-page flag.
	 */
	public static ScreenCloud newInstance(boolean useWebView) {
		ScreenCloud screen = new ScreenCloud();
		Bundle args = screen.getArguments() != null ? screen.getArguments() : new Bundle();
		args.putBoolean(ENABLE_WEB_PAGE_KEY, useWebView);
		screen.setArguments(args);
		return screen;
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		// Before the view exists or after it is destroyed, the indicator and status views are not
		// usable.
		if (getView() == null) return;

		if(contentSwitcher == null || contentSwitcher.getCurrentView() != cloudPageContentLayout){
			// при установки данного флага мы начинаем грузить страницу
			// на время работы скрипта она скрыта дабы избежать появления страницы входа, но позволить авто-входу работать
			if(url != null && url.length() != 0 && url.compareTo("about:blank") != 0 && url.compareTo("https://m." + cloud.getPrimaryRegion() ) != 0 && url.compareTo("https://m." + cloud.getPrimaryRegion() + "/" ) != 0)
			{
				if(webPageEnabled && cloudPageJavascriptStarting){
					cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
					cloudConnectionState.setText(MainActivity.context.getString(R.string.cloud_loading_webpage));
				}
			}
		}
	}

	/**
	 * Handles two cases. When a real page finishes on the first load after a reset, the loader has
	 * done its job, so the screen moves to the web page. When the bare root loads after a
	 * completed load, with no loader running, the screen treats this as leaving the cloud home and
	 * goes back to the login form.
	 */
	@Override
	public void onPageFinished(String url) {
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onPageFinished: " + url);

		if(url != null && url.length() != 0 && url.compareTo("about:blank") != 0 && url.compareTo("https://m." + cloud.getPrimaryRegion() ) != 0 && url.compareTo("https://m." + cloud.getPrimaryRegion() + "/" ) != 0)
		{
			// Stale page events that arrive after the cloud was disabled leave both flags
			// untouched.
			if(cloud.enable == false) return; // облако не активно - ничего не обновлять

			Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageJavascriptStarting = false");
			cloudPageJavascriptStarting = false;

			// Only the first finished page after each reset switches pages; later navigation
			// inside the site does not.
			if (cloudPageAreLoadedFinish == false) {
				cloudPageAreLoadedFinish = true;
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageAreLoadedFinish = true");
				// While the screen is active, the switch is posted with a delay. When it is
				// inactive, the switch only happens if the screen had already chosen the web page,
				// and switchToCloudWebPage then also checks the current section.
				if(getView() != null && isActiveScreen()) {
					cloudPageLoadingIndicator.setVisibility(View.GONE);

					if(webPageEnabled) {
						cloudConnectionState.setText("");
						// переключиться на страницу облака с небольшой задержкой
						getView().postDelayed(new Runnable() {
							@Override
							public void run() {
								Timber.d(getClass().getSimpleName() + " " + hashCode(), "WebPageFinished and postpone run switchToCloudWebPage");
								switchToCloudWebPage();
							}
						}, 200);
					}else{
						if(contentSwitcher != null && contentSwitcher.getCurrentView() == cloudPageContentLayout ){
							switchToCloudLogin();
						}
					}
				}else if(webPageEnabled && currentPage == CloudWebPage){
					Timber.d(getClass().getSimpleName() + " " + hashCode(), "WebPageFinished and run switchToCloudWebPage");
					switchToCloudWebPage();
				}
			}
		}else if(cloud.enable && webPageEnabled && cloudPageAreLoadedFinish && !cloudPageJavascriptStarting && url != null && (url.compareTo("https://m." + cloud.getPrimaryRegion()) == 0 || url.compareTo("https://m." + cloud.getPrimaryRegion() + "/" ) == 0)){
			// отключить облако и вернуться на страницу входа
			cloud.disable();
			// The page switch runs while the cloud is disabled, so the sign-button refresh inside
			// switchToCloudLogin happens in that state; re-enabling afterwards starts a new
			// connection.
			switchToCloudLogin();
			cloud.enable();
		}
	}

	/**
	 * Clears both flags so the next available-session event loads the loader again. The error text
	 * replaces the status only when the web page is not the one showing.
	 */
	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		cloudPageJavascriptStarting = false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "Err " + errorCode + "[" + failingUrl + "]\n" + description);

		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageJavascriptStarting = false");
		cloudPageAreLoadedFinish=false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageAreLoadedFinish = false");

		Timber.d(getClass().getSimpleName() + " " + hashCode(), "WebPageErrorLoading: " + failingUrl + " (" + errorCode + ")\n" + description);
		if(getView() != null && contentSwitcher.getCurrentView() != cloudPageContentLayout) {
			cloudConnectionState.setText("error loading page");
			cloudPageLoadingIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onExternalPageRequest(String url) {
	}

	/**
	 * The Google button is disabled at once so a second tap cannot launch another sign-in intent;
	 * updateSignButtonState enables it again whenever the cloud is not connecting or online.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.google_sign_in_button:
				v.setEnabled(false);
				googleSignIn();
				break;

			case R.id.cloud_register_button:
				// The keyboard is hidden before leaving so it does not stay open over the
				// registration forms.
				hideSoftKeyboard();
				router.navigateToRegistrationForms();
				break;
		}
	}

	/**
	 * Sets the cloud to CONNECTING and turns off silent login before it launches the Google
	 * intent; the result comes back in onActivityResult under RESULT_CODE_GOOGLE_SIGN_IN.
	 */
	private void googleSignIn() {
		cloudConnectionState.setText(getString(R.string.google_auth_request));
		cloudPageLoadingIndicator.setVisibility(View.VISIBLE);

		cloud.setAvailabilty(Server.AvailabilityState.CONNECTING);
		cloud.setSilentLogin(false);
		startActivityForResult(cloud.getGoogleSignInClient().getSignInIntent(), RESULT_CODE_GOOGLE_SIGN_IN);
	}

	/**
	 * Hands the sign-in task from the returned intent to the cloud. Only when handleGoogleSignIn
	 * reports success is the username field filled from cloud.user; on failure the field is left
	 * as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_CODE_GOOGLE_SIGN_IN) {
			if (cloud.handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(data))) {
				if (usernameField != null){
					usernameField.getEditText().setText(cloud.user);
				}
			}
		}
	}

	/**
	 * Applies the current session state first, so a session that existed before the subscription
	 * is still reflected, and then registers for the tagged events.
	 */
	private void subscribeToCloudEvents() {
		if(subscribedToCloudAvailabilityChanges == true) return;
		subscribedToCloudAvailabilityChanges = true;

		analyzeCloudSessionAvailableState();

		SubscriptionWindow.getCloudSubscription().subscribe(this);
	}

	private void unsubscribeFromCloudEvents() {
		if(subscribedToCloudAvailabilityChanges == false) return;
		subscribedToCloudAvailabilityChanges = false;

		SubscriptionWindow.getCloudSubscription().unsubscribe(this);
	}

	@Override
	public String getScreenTitle() {
		return MainActivity.context.getString(R.string.title_section_cloud);
	}

	/**
	 * onStart attaches the WebView, binds the switcher and picks the page without animation. In
	 * web mode it then installs slide animations. After that it binds the status line and
	 * indicator, refreshes the sign toggle and subscribes last, so the event handlers find every
	 * view bound.
	 */
	@Override
	public void onStart() {
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart" + (!webPageEnabled ? " disable page" : " enable page"));
		super.onStart();

		if(webPageEnabled) {
			final FrameLayout cloudBrowserLayout = (FrameLayout) getView().findViewById(R.id.cloud_webpage_layout);
			// при первом запуске добавить вебвью в контейнер
			if (cloudBrowserLayout.getChildCount() == 0) {
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart add webview");
				if (cloudWebPageView != null) {
					try {
						// A view can have only one parent, and addView throws if the WebView still
						// belongs to an earlier hierarchy, so it is detached first.
						if(cloudWebPageView.getParent() != null) ((ViewGroup) cloudWebPageView.getParent()).removeView(cloudWebPageView);
						cloudBrowserLayout.addView(cloudWebPageView, COVER_SCREEN_PARAMS);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		contentSwitcher = (ViewSwitcher) getView().findViewById(R.id.cloud_content_switcher);
		// Animations are cleared so the page corrections below happen instantly; the slide
		// animations are set only afterwards, and only in web mode.
		contentSwitcher.setInAnimation(null);
		contentSwitcher.setOutAnimation(null);
		cloudLoginContentLayout = (ScrollView) getView().findViewById(R.id.cloud_loginpage_layout);
		cloudPageContentLayout = (FrameLayout) getView().findViewById(R.id.cloud_webpage_layout);

		if(webPageEnabled) {
			// cloudOffline is true when the cloud is disabled, inactive, connecting, or not
			// online.
			boolean cloudNotAvailable = cloud.isDisabledConnection() == true || cloud.isInactiveConnection() == true;
			boolean cloudConnectingOrOffline = cloud.isActiveConnectingNow() == true || cloud.isOnline() == false;
			boolean cloudOffline = cloudNotAvailable || cloudConnectingOrOffline;

			// A page loaded during an earlier start is shown again directly; otherwise an offline
			// cloud forces the login form, and a connecting state leaves the page as it is.
			if (cloudPageAreLoadedFinish == true && cloud.isOnline() == true) {
				if (contentSwitcher.getCurrentView() == cloudLoginContentLayout) {
					switchToCloudWebPage();
				}
				currentPage = CloudWebPage;
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart pageLoaded CloudWebPage");
			} else if (cloudOffline == true) {
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart currentPage CloudLoginPage");
				// переключить на страницу входа
				if (currentPage == CloudWebPage || contentSwitcher.getCurrentView() == cloudPageContentLayout) {
					Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart switchToCloudLogin immediatly");
					switchToCloudLogin();
				}
			}

			// When a slide animation ends, the sign toggle is refreshed so it matches the page now
			// showing; the listener is also attached as the switcher's layout-animation listener.
			Animation.AnimationListener switcherListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					updateSignButtonState();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			};

			Animation in = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.right_to_left_in);
			Animation out = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.right_to_left_out);
			in.setAnimationListener(switcherListener);
			out.setAnimationListener(switcherListener);
			contentSwitcher.setInAnimation(in);
			contentSwitcher.setOutAnimation(out);
			contentSwitcher.setLayoutAnimationListener(switcherListener);
		}else {
			if (contentSwitcher.getCurrentView() == cloudPageContentLayout) {
				contentSwitcher.showPrevious(); // вернуть на страницу входа
			}
			Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart settings CloudLoginPage");
		}

		cloudConnectionState = (TextView) getView().findViewById(R.id.cloud_connection_state);
		// The debug connection log opens only once MainActivity.touchSecretCounter is 5 or more.
		cloudConnectionState.setOnClickListener(view -> {
            if (MainActivity.touchSecretCounter > 4) {
                DebugConnectionLog debugConnectionLog = new DebugConnectionLog(MainActivity.context, cloud);
                debugConnectionLog.show();
            }
        });

		// A stored cloud error takes priority over the plain availability text.
		if(cloud.last_error != null) {
			cloudConnectionState.setText(cloud.last_error);
		}else{
			cloudConnectionState.setText(cloud.convertAvailabilityToHumanReadable());
		}

		cloudPageLoadingIndicator = (ProgressBar) getView().findViewById(R.id.cloud_wait_indicator);
		// Hidden on every start; the session handlers and the login actions show it again when
		// needed.
		cloudPageLoadingIndicator.setVisibility(View.GONE);

		if(currentPage == CloudLoginPage || !webPageEnabled) {
			startFadeInAnimation();
		}

		// Bound before updateSignButtonState, which skips the toggle while this field is null.
		cloudSignButton = (MaterialButton) getView().findViewById(R.id.cloud_sign_button);
		updateSignButtonState();
		setHasOptionsMenu(false);
		subscribeToCloudEvents();
	}

	/**
	 * Detaching the WebViewClient stops page callbacks from reaching this screen while it is
	 * stopped. In web mode the event subscription is kept across stops, so session events still
	 * reach the handlers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (cloudWebPageView != null) cloudWebPageView.setWebViewClient(null);
		if(!webPageEnabled){
			unsubscribeFromCloudEvents();
		}
	}

	/**
	 * Inflation goes through the superclass using the layout set in the constructor. The Google
	 * button is bound only when Google sign-in is available, so elsewhere it stays null and is
	 * skipped. The web flag has to be read before prepareCloudBrowser runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Timber.d(getClass().getSimpleName() + " " + this.hashCode(), "onCreateView " + (contentSwitcher == null ? "" : contentSwitcher.toString()));

		cloud = Cloud.getInstance();

		View view = super.onCreateView(inflater, container, savedInstanceState);

		usernameField = (TextInputLayout) view.findViewById(R.id.cloud_editable_login);
		passwordField = (TextInputLayout) view.findViewById(R.id.cloud_editable_password);

		if (cloud.isGoogleSignInAvailable()) {
			googleSignInButton = (SignInButton) view.findViewById(R.id.google_sign_in_button);
			googleSignInButton.setVisibility(View.VISIBLE);
			googleSignInButton.setOnClickListener(this);
		}

		registerTextButton = (Button) view.findViewById(R.id.cloud_register_button);
		registerTextButton.setOnClickListener(this);
		if (FeatureToggleRegistry.isRegistrationEnabled()) {
			registerTextButton.setVisibility(View.VISIBLE);
		}

		Bundle arguments = getArguments();
		if (arguments != null) {
			webPageEnabled = arguments.getBoolean(ENABLE_WEB_PAGE_KEY, false);
		}

		if(webPageEnabled) {
			prepareCloudBrowser();
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		fillLoginForm();
	}

	@Override
	public void onPause() {
		super.onPause();
		Timber.d(getClass().getSimpleName() + " " + this.hashCode(), "onPause");
	}

	/**
	 * Resize mode keeps the login form above the soft keyboard, and the keyboard starts hidden.
	 */
	@Override
	public void onResume() {
		Timber.d(getClass().getSimpleName() + " " + this.hashCode(), "onResume");
		super.onResume();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if(!webPageEnabled) {

		}
	}

	/**
	 * Public sign-out entry point; it follows the same path as unchecking the sign toggle.
	 */
	public void logoutFromCloud() {
		switchCloudState(true);
	}

	/**
	 * Copies the stored credentials into the form with the cursor at the end. When either field
	 * gains focus, the login scroll view scrolls to half of that field's bottom edge; a bottom of
	 * 400 px, for example, scrolls to 200.
	 */
	private void fillLoginForm() {
		if (getView() == null) return;

		EditText usernameEditText = usernameField.getEditText();
		usernameEditText.setText(cloud.user);
		usernameEditText.setSelection(usernameEditText.getText().length());
		usernameEditText.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				cloudLoginContentLayout.scrollTo(0, v.getBottom() / 2);
			}
		});

		EditText passwordEditText = passwordField.getEditText();
		passwordEditText.setText(cloud.password);
		passwordEditText.setSelection(passwordEditText.getText().length());
		// The keyboard's Done action on the password saves the typed credentials and signs in.
		// Returning false lets the default editor-action handling run as well.
		passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideSoftKeyboard();
				updateCloudCredentials();
				switchCloudState(false);
			}
			return false;
		});
		passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				cloudLoginContentLayout.scrollTo(0, v.getBottom() / 2);
			}
		});
	}

	/**
	 * Checking the toggle calls switchCloudState(false), which signs in; unchecking calls
	 * switchCloudState(true), which signs out. The typed credentials are copied into the cloud
	 * before either call.
	 */
	private final MaterialButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
		updateSignButtonTitle();
		updateCloudCredentials();
		switchCloudState(!isChecked); };

	private void updateSignButtonTitle() {
		cloudSignButton.setText(cloudSignButton.isChecked() ? R.string.button_cloud_sign_out : R.string.button_cloud_sign_in);
	}

	/**
	 * togglePosition is true while the cloud is connecting or online, and enableEdit then works
	 * out to the same as cloudOffline. Traced example: connecting, not disabled and not inactive
	 * gives cloudNotConnected false and enableEdit false, so the fields are locked, the toggle is
	 * checked, and the register and Google buttons are hidden.
	 */
	@UiThread
	private void updateSignButtonState() {
		if (getView() == null) return;

		boolean cloudNotAvailable = cloud.isDisabledConnection() == true || cloud.isInactiveConnection() == true;
		boolean cloudNotConnected = !(cloud.isActiveConnectingNow() == true || cloud.isOnline() == true);
		boolean cloudOffline = cloudNotAvailable || cloudNotConnected;

		boolean enableEdit = cloudNotAvailable || cloudOffline;
		boolean togglePosition = !cloudNotConnected;

		usernameField.getEditText().setEnabled(enableEdit);    // редактирование можно заблочить при подключении и подключении
		passwordField.getEditText().setEnabled(enableEdit);    // редактирование можно заблочить при подключении и подключении
		passwordField.setEndIconVisible(enableEdit); // прятать кнопку показать пароль тоже

		if (cloudSignButton != null) {
			// The listener is removed around setChecked so a change made in code does not fire
			// switchCloudState and start a login or logout.
			cloudSignButton.removeOnCheckedChangeListener(onCheckedChangeListener);
			cloudSignButton.setChecked(togglePosition); // переключить на состояние выхода или входа
			updateSignButtonTitle();
			cloudSignButton.addOnCheckedChangeListener(onCheckedChangeListener);

			// For a Google-authenticated session that is connecting or online, the password field
			// is hidden; in every other case it is visible.
			if (cloud.getAuthenticationMethod() == Cloud.AuthenticationMethod.GOOGLE && togglePosition) {
				cloudSignButton.removeOnCheckedChangeListener(onCheckedChangeListener);
				cloudSignButton.setChecked(true);
				updateSignButtonTitle();
				cloudSignButton.addOnCheckedChangeListener(onCheckedChangeListener);
				passwordField.setVisibility(View.GONE);
			} else {
				passwordField.setVisibility(View.VISIBLE);
			}
		}

		if (registerTextButton != null) {
			// The register button is visible only when the cloud is not connected and registration
			// is enabled as a feature.
			registerTextButton.setVisibility(togglePosition || !FeatureToggleRegistry.isRegistrationEnabled() ? View.GONE : View.VISIBLE);
		}

		if (googleSignInButton != null) {
			googleSignInButton.setEnabled(!togglePosition);
			googleSignInButton.setVisibility(togglePosition ? View.GONE : View.VISIBLE);
		}
		
		if (getView() != null) {
			// Visibility changes above alter sizes, so layout is requested and the view redrawn.
			getView().requestLayout();
			getView().postInvalidate();
		}
	}

	private void startFadeInAnimation() {
		if(getView() == null) return;

		final AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
		fadeIn.setDuration(800);
		fadeIn.setFillAfter(true);
	}

	/**
	 * toLogin set to true runs cloudLogout and false runs cloudLogin. Either way the toggle is
	 * refreshed and saveCloudLogin is called afterwards.
	 */
	private void switchCloudState(boolean toLogin){
		if (toLogin) {
			cloudLogout();
		} else {
			cloudLogin();
		}
		
		updateSignButtonState();
		saveCloudLogin();
	}

	/**
	 * All whitespace is stripped from the username, so " a b@c " becomes "ab@c", while the
	 * password is kept exactly as typed.
	 */
	private void updateCloudCredentials() {
		cloud.setCredentials(String.valueOf(usernameField.getEditText().getText()).replaceAll("\\s", ""), String.valueOf(passwordField.getEditText().getText()));
	}

	private void cloudLogin(final String login, final String password){
		cloud.setCredentials(login, password);
		cloudLogin();
	}

	/**
	 * A cloud that is already enabled is logged out first, so a new sign-in starts a fresh
	 * session. An empty username disables the cloud instead of connecting. Otherwise it picks
	 * email authentication, turns off silent login, enables the cloud and shows the connecting
	 * state.
	 */
	private void cloudLogin() {
		userStartSignin=true;
		if(cloud.enable)
		{
			cloud.isUserLogout=true; // выход инициирован пользователем
			cloud.logout(); // если подключено, отключить от облака
		}

		if(cloud.user.length()==0) { // если пустое имя, сразу выключить облако
			cloud.isUserLogout=true; // выход инициирован пользователем
			cloud.disable(); // не включать облако, так как имя пустое
		}else{ // включить и начать подключение
			cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.EMAIL);
			cloud.setSilentLogin(false);
			cloud.enable();
			cloudConnectionState.setText(getString(R.string.connecting));
			cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets both page flags so a later session loads the loader again. The cloud is disabled only
	 * if enabled, and the authentication method is cleared to NONE.
	 */
	private void cloudLogout() {
		cloudPageAreLoadedFinish=false;
		cloudPageJavascriptStarting=false;

		if(cloud.enable) {
			cloud.isUserLogout=true; // выход инициирован пользователем
			cloud.disable(); // если подключено, отключить от облака
		}
		cloudConnectionState.setText(getString(R.string.hint_cloud_signout));
		cloudPageLoadingIndicator.setVisibility(View.GONE);
		cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.NONE);
	}

	/**
	 * Builds the WebView on MainActivity.context, which must be an Activity because of the cast; a
	 * null context leaves cloudWebPageView null. JavaScript and DOM storage are enabled because
	 * the loader page writes to localStorage with a script.
	 */
	private void prepareCloudBrowser(){
		Context parentContext = MainActivity.context;
		if(parentContext == null) return;
		cloudWebPageView = new AdvancedWebView(parentContext);
		cloudWebPageView.setListener((Activity) parentContext, this);

		cloudWebPageView.setWebChromeClient(new CustomWebChromeClient());
		cloudWebPageView.setWebViewClient(new SSLTolerentWebViewClient());
		cloudWebPageView.getSettings().setJavaScriptEnabled(true);
		cloudWebPageView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		cloudWebPageView.getSettings().setLoadWithOverviewMode(true);
		cloudWebPageView.getSettings().setUseWideViewPort(true);

		cloudWebPageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		cloudWebPageView.setScrollbarFadingEnabled(false);

		cloudWebPageView.getSettings().setLoadsImagesAutomatically(true);
		cloudWebPageView.getSettings().setDatabaseEnabled(true);
		cloudWebPageView.getSettings().setDomStorageEnabled(true);
		cloudWebPageView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // страницы всегда грузятся из сети, без кеша
		cloudWebPageView.getSettings().setUserAgentString("Android TRASSIR Client");

		cloudWebPageView.getSettings().setAllowContentAccess(true);
		cloudWebPageView.getSettings().setAllowFileAccess(true);
		cloudWebPageView.getSettings().setAppCacheEnabled(true);
	}

	/**
	 * Replays the current state through the event handlers with a null event. An empty sid shows
	 * the unavailable state and, when there is no stored error, the connecting state too; a
	 * present sid goes through the available path.
	 */
	private void analyzeCloudSessionAvailableState(){
		if(cloud.enable == false) return; // облако не включено - не сообщать, а дождаться синхронизации cloudSessionNotAvailable()

		if(cloud.getCurrentSid().length() == 0){
			cloudSessionNotAvailable(null);
			if(cloud.last_error == null){
				cloudSessionRenewing(null);
			}
		}else{
			cloudSessionAvailable(null);
		}
	}

	/**
	 * Only updates the UI while the login form is showing and the screen is active.
	 */
	@Subscribe(tagged = Subscribe.Tags.Running)
	@UiThread
	public void cloudSessionRenewing(SessionAvailableEvent val){
		if(contentSwitcher == null) return;

		if(contentSwitcher.getCurrentView() == cloudLoginContentLayout && isActiveScreen()){
			cloudConnectionState.setText(getString(R.string.availability_state_cloud_connecting));
			cloudPageLoadingIndicator.setVisibility(View.VISIBLE);

			updateSignButtonState();
		}
	}

	/**
	 * The flags are reset before the null-switcher return, so a later session reloads the loader
	 * even if the views were never bound. A web page that is showing is swapped back for the login
	 * form.
	 */
	@Subscribe(tagged = {Subscribe.Tags.Failed, Subscribe.Tags.Disable})
	@UiThread
	public void cloudSessionNotAvailable(SessionAvailableEvent val){
		cloudPageAreLoadedFinish=false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionNotAvailable cloudPageAreLoadedFinish = false");
		cloudPageJavascriptStarting=false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionNotAvailable cloudPageJavascriptStarting = false");

		if(contentSwitcher == null) return;

		if(contentSwitcher.getCurrentView() == cloudLoginContentLayout && isActiveScreen()){
			updateSignButtonState();
			if(cloud.last_error != null) {
				cloudConnectionState.setText(cloud.last_error);
			}else {
				cloudConnectionState.setText(cloud.convertAvailabilityToHumanReadable());
			}
			cloudPageLoadingIndicator.setVisibility(View.GONE);
		}

		if(contentSwitcher.getCurrentView() == cloudPageContentLayout){
			switchToCloudLogin();
		}
	}

	/**
	 * Completed and produced sessions run the same handling as an update, but with a null event,
	 * so the availability-state early return below never applies to them.
	 */
	@Subscribe(tagged = {Subscribe.Tags.Complete, Subscribe.Tags.Produced})
	@UiThread
	public void cloudSessionAvailableComplete(SessionAvailableEvent val) {
		cloudSessionAvailable(null);
	}

	/**
	 * An event whose state is not AVAILABLE only refreshes the toggle and status. Otherwise, in
	 * web mode the loader is queued if the cloud is online and no page has loaded. In form mode,
	 * on the active login page, success is shown; after a user-started sign-in on phones the stack
	 * pops to root, falling back to navigateBack if that throws.
	 */
	@Subscribe(tagged = Subscribe.Tags.Update)
	@UiThread
	public void cloudSessionAvailable(SessionAvailableEvent val){
		if(cloud.isOnline() == false) {
			cloudPageAreLoadedFinish=false;
			Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionAvailable cloudPageAreLoadedFinish = false");
			cloudPageJavascriptStarting=false;
			Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionAvailable cloudPageJavascriptStarting = false");
		}

		if(val != null && val.serverAvailabilityState != Server.AvailabilityState.AVAILABLE){
			updateSignButtonState();
			cloudConnectionState.setText(cloud.convertAvailabilityToHumanReadable());
			cloudPageLoadingIndicator.setVisibility(View.GONE);
			return;
		}

		if (webPageEnabled && cloud.isOnline() && !cloudPageAreLoadedFinish) {
			setJavascriptCloudLoader();
		}

		if(contentSwitcher != null && cloud.isOnline() && contentSwitcher.getCurrentView() == cloudLoginContentLayout && !webPageEnabled && isActiveScreen()){
			updateSignButtonState();
			cloudConnectionState.setText(getString(R.string.connected_success));
			cloudPageLoadingIndicator.setVisibility(View.GONE);
			if(userStartSignin==true) {
				userStartSignin = false;
				if (MainActivity.isPhoneDevice()) {
					boolean popSuccess = true;
					try {
						getNavigation().popToRoot();
					}catch (Exception e) {
						popSuccess = false;
					}
					if(!popSuccess) navigateBack();
				}
			}
		}


	}

	/**
	 * Builds an HTML loader page. Its script writes weblogin_data, sessions and primary_home into
	 * localStorage, and its body's onload redirects to the cloud home with the current sid. It
	 * does nothing without a sid, or when a primary home session exists but has an empty sid.
	 */
	private void setJavascriptCloudLoader(){
		if (cloud == null) return;

		String currentCloudSid = cloud.getCurrentSid();
		if (currentCloudSid == null) return;

		// Sessions are keyed by primaryHome and primaryAccount joined with "|", for example
		// "h1|a1".
		JSONObject primaryHomeNodeSession = cloud.homeNodeSessions.optJSONObject(cloud.primaryHome + "|" + cloud.primaryAccount);
		if (primaryHomeNodeSession != null) {
			if (primaryHomeNodeSession.optString("sid").length() == 0) return;
		}

		JSONObject webloginData = new JSONObject();
		try {
			webloginData.put("email", cloud.user);
			webloginData.put("password", cloud.password);
			webloginData.put("recaptcha", "");
			webloginData.put("guest_key", cloud.guestKey);
		}catch (JSONException e){
			e.printStackTrace();
		}

		// Set before the page is queued so onPageStarted shows the indicator for the pages that
		// follow.
		cloudPageJavascriptStarting=true;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageJavascriptStarting = true");

		JSONObject sessionsDescription = new JSONObject();
		// In single-account mode the cloud's own session object is serialized unchanged.
		if (cloud.supportMultiaccount == false) {
			sessionsDescription = cloud.homeNodeSessions;
		} else {
			Iterator<String> iter = cloud.homeNodeSessions.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject sourceDescLine = cloud.homeNodeSessions.optJSONObject(key);
				if (sourceDescLine != null) {
					try {
						JSONObject desctLine = new JSONObject();
						desctLine.put("sid", sourceDescLine.optString("sid"));
						desctLine.put("is_mine", sourceDescLine.optBoolean("is_mine"));

						desctLine.put("host", sourceDescLine.optString("node"));        // for localhost weblogin network tab only

						// Entries are rekeyed by account, so two sessions with the same account
						// leave only the one iterated last.
						sessionsDescription.put(sourceDescLine.optString("account"), desctLine);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				if (primaryHomeNodeSession != null) {
					// optJSONObject returns the object stored inside cloud.homeNodeSessions, so
					// this host entry is added to the cloud's own data, not to a copy.
					primaryHomeNodeSession.put("host", primaryHomeNodeSession.optString("node"));// for localhost weblogin network tab only
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
		}

		String jsCode = "<!DOCTYPE html>\n" +
						"<html>\n" +
							"<head>\n" +
								"<title>Loading...</title>\n" +
								"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n" +
								"<script type=\"text/javascript\">\n";

		jsCode += "\n"+   "(function() {";
		jsCode += "\nvar webloginJson = ";
		jsCode += webloginData.toString();
		jsCode += ";";
		jsCode += "\nvar sessionsJson = ";
		jsCode += sessionsDescription.toString();
		jsCode += ";";
		jsCode += "\nvar primaryHome = ";
		jsCode += (primaryHomeNodeSession == null ? "null" : primaryHomeNodeSession.toString() );
		jsCode += ";";
		jsCode += "\nlocalStorage[\"weblogin_data\"] = JSON.stringify(webloginJson);";
		jsCode += "\nlocalStorage[\"sessions\"] = JSON.stringify(sessionsJson);";
		jsCode += "\nlocalStorage[\"primary_home\"] = JSON.stringify(primaryHome);";
		jsCode +=    "\n})()";

		// The same URL serves as the redirect target and as the base URL, so the loader's
		// localStorage writes land in the origin of the page it opens.
		String url = "https://m." + cloud.getPrimaryRegion() + "/home?sid=" + currentCloudSid;

		jsCode += "</script>";
		jsCode += "</head>";
		jsCode += "<body onload=\"window.location = '"+url+"'\">Loading please wait...</body>" +
				"</html>";

		// страница-загрузчик сохраняет данные входа и сессии в localStorage и переходит на домашнюю страницу облака
		Timber.d(getClass().getSimpleName(), "window.location = 'https://m." + cloud.getPrimaryRegion() + "/home'");
		if(contentSwitcher != null){
		}
		if(cloudWebPageView != null) {
			// History is cleared so canGoBack in performInnerBackPressed cannot step back into
			// pages from an earlier load.
			cloudWebPageView.clearHistory();
			cloudWebPageView.loadDataWithBaseURL(url, jsCode, "text/html", "UTF-8", null);
		}
		Timber.d(getClass().getSimpleName(), "cloud loader page prepared");
	}

	/**
	 * While the web page is showing, back first walks the web history. With no history, an enabled
	 * cloud is reset to the login form. The press counts as handled in both cases; on any other
	 * page the superclass decides.
	 */
	@Override
	public boolean performInnerBackPressed(){
		if(webPageEnabled && contentSwitcher != null && contentSwitcher.getCurrentView() == cloudPageContentLayout) {
			if (cloudWebPageView != null && cloudWebPageView.canGoBack()) {
				cloudWebPageView.goBack();
			} else if (cloud.enable == true) { // если подключено, вернуться на страницу входа, переподключив облако
				cloud.disable();
				switchToCloudLogin();
				cloud.enable();
			}
			return true;
		}

		return super.performInnerBackPressed();
	}

	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

	}

	private void switchToCloudWebPage(){
		// ScreenSectionCloud is set in the constructor, so the page is shown only while this
		// section is current.
		if (cloud.isOnline() && MainActivity.currentScreenSection == MainActivity.ScreenSectionCloud && webPageEnabled) {
			// currentPage changes only when every condition holds, and showNext runs only from the
			// login view, so repeated calls cannot move past the web page.
			currentPage = CloudWebPage;
			if (contentSwitcher != null && getView() != null && contentSwitcher.getCurrentView() == cloudLoginContentLayout) {
				contentSwitcher.showNext(); // показать подготовленную страницу облака
				Timber.d(getClass().getSimpleName(), "switchTo CloudWebPage");
			}
			if (getView() != null) {
				getView().requestLayout();
				getView().postInvalidate();
			}
		}
	}

	/**
	 * currentPage is set even when the views are not bound, so onStart can restore the login form
	 * later. reset hides the children and clears the switcher's first-animation state before
	 * showPrevious brings back the login view.
	 */
	private void switchToCloudLogin(){
		currentPage = CloudLoginPage;
		if (contentSwitcher != null && getView() != null) {
			if (contentSwitcher.getCurrentView() == cloudPageContentLayout) {
				contentSwitcher.reset();
				contentSwitcher.showPrevious(); // вернуть на страницу входа
				Timber.d(getClass().getSimpleName(), "switchTo CloudLoginPage");
			}
		}

		updateSignButtonState();
	}

	/**
	 * Shows web content's fullscreen views in a container added to the activity's decor view,
	 * above the whole window. While one is showing, a new request is refused by calling its own
	 * callback's onCustomViewHidden.
	 */
	private class CustomWebChromeClient extends WebChromeClient {
		private View mCustomView;
		private WebChromeClient.CustomViewCallback mCustomViewCallback;
		private int mOriginalOrientation;
		private FrameLayout mContentView;
		private FrameLayout mFullscreenContainer;

		public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
			if (this.mCustomView != null)
			{
				paramCustomViewCallback.onCustomViewHidden();
				return;
			}

			FrameLayout layout = ((FrameLayout)getActivity().getWindow().getDecorView());
			this.mFullscreenContainer = new FrameLayout(getActivity());
			this.mFullscreenContainer.addView(paramView, COVER_SCREEN_PARAMS);
			layout.addView(this.mFullscreenContainer, COVER_SCREEN_PARAMS);

			this.mCustomView = paramView;
			this.mCustomViewCallback = paramCustomViewCallback;
			super.onShowCustomView(paramView, paramCustomViewCallback);
		}
		/**
		 * Removes the fullscreen container and tells the stored callback the view is hidden; it
		 * does nothing when no custom view is showing.
		 */
		public void onHideCustomView() {
			if(this.mCustomView == null) return;

			this.mCustomView = null;
			((FrameLayout)getActivity().getWindow().getDecorView()).removeView(this.mFullscreenContainer);
			this.mFullscreenContainer = null;
			this.mCustomViewCallback.onCustomViewHidden();
		}
	}

	/**
	 * Forwards page start, finish and load errors to the screen's listener methods, and passes SSL
	 * errors to the default WebViewClient handling. onStop detaches it.
	 */
	private class SSLTolerentWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			onPageError(errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ScreenCloud.this.onPageStarted(url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ScreenCloud.this.onPageFinished(url);
		}
	}
}
