/*
 * First-run welcome screen that flips through pages, each page a WebView filled from an HTML asset
 * when it comes into view. The Next button advances the flipper and loads the following page,
 * swapping itself for the demo button before the last page; on the last page it closes the screen.
 * The demo button signs the cloud in with demo credentials and opens the wall. Every start, and
 * every reset, writes false to the show-welcome preference.
 */
package dssl.client.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.util.ResourceUtils;
import dssl.client.util.StringUtils;

import timber.log.Timber;

/**
 * The Welcome page screen shown on the first time run only
 */

public class ScreenWelcome extends Screen implements View.OnClickListener {
    /**
     * Preference key that this screen sets to false on each start and reset.
     */
    public static final String PREFERENCE_KEY_SHOW_WELCOME_PAGE = "preference_key_show_welcome_page";

    private ViewFlipper contentFlipper;
    private ProgressBar loadingIndicator;

    public ScreenWelcome() {
        setSectionId(R.layout.screen_welcome);
    }

    public static ScreenWelcome createInstance() {
        // Obtained from MainActivity's screen lookup rather than constructed here.
        return (ScreenWelcome)((MainActivity)MainActivity.context).getScreen(ScreenWelcome.class);
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.title_welcome_page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFlag(ScreenFlag.NO_BOTTOM_BAR);
    }

    @Override
    public void onStart() {
        super.onStart();

        contentFlipper = (ViewFlipper) getView().findViewById(R.id.welcome_page_flipper);
        contentFlipper.setInAnimation(getActivity().getBaseContext(), R.anim.right_to_left_in);
        contentFlipper.setOutAnimation(getActivity().getBaseContext(), R.anim.right_to_left_out);

        loadingIndicator = (ProgressBar) getView().findViewById(R.id.welcome_page_loading_indicator);

        // Flipper children are counted from 0 and page numbers from 1, so child 0 loads page 1.
        loadPage(contentFlipper.getDisplayedChild()+1);

        Button nextButton = (Button) getView().findViewById(R.id.welcome_page_next_button);
        nextButton.setOnClickListener(this);

        Button demoButton = (Button) getView().findViewById(R.id.welcome_page_add_demo_button);
        demoButton.setOnClickListener(this);

        welcomePageWillNotShowingAgain();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.welcome_page_next_button) {
            // Example with 4 children: pressing Next on child 2, about to show child 3 (the last),
            // hides Next and shows the demo button.
            if(contentFlipper.getDisplayedChild()+1 == contentFlipper.getChildCount()-1) {
                // On the last page, hide the Next button and show the demo button
                ((Button) getView().findViewById(R.id.welcome_page_next_button)).setVisibility(View.INVISIBLE);
                ((Button) getView().findViewById(R.id.welcome_page_add_demo_button)).setVisibility(View.VISIBLE);
            }

            // On the last child Next closes the screen; otherwise it advances and loads the newly
            // displayed child's page.
            if(contentFlipper.getDisplayedChild() ==  contentFlipper.getChildCount()-1) {
                onBackPressed();
            }else {
                contentFlipper.showNext();
                loadPage(contentFlipper.getDisplayedChild() + 1);
            }
        }else if(view.getId() == R.id.welcome_page_add_demo_button){
            Cloud cloud = Cloud.getInstance();
            cloud.setCredentials(getResources().getString(R.string.demo_user), getResources().getString(R.string.demo_password));

            // When the cloud is already enabled it is logged out first, with isUserLogout set,
            // before the demo login.
            if(cloud.enable) {
                cloud.isUserLogout = true;
                cloud.logout();
            }
            cloud.enable = true;
            saveCloudLogin();
            ((MainActivity) MainActivity.context).showWallScreen();
            cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.EMAIL);
            cloud.enable();
            // resetState writes the preference again.
            resetState();
        }
    }

    private void welcomePageWillNotShowingAgain() {
        Context context = MainActivity.context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_KEY_SHOW_WELCOME_PAGE, false);
        // commit writes synchronously and returns only after the write finishes.
        editor.commit();
    }

    private void loadPage(int page) {
        loadingIndicator.setVisibility(View.VISIBLE);

        String pageName = "welcome_page_"+ StringUtils.twoDigitString(page);

        // The WebView is looked up by a resource id named like the page, so the layout needs a
        // view with that id; getIdentifier returns 0 when none exists.
        int id = getResources().getIdentifier(pageName, "id", getActivity().getPackageName());
        WebView webView = (WebView) getView().findViewById(id);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String htmlSource = ResourceUtils.loadAssetAsString(getActivity(), pageName+".html");
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Resource strings are substituted into the HTML first; the base URL resolves relative
        // references in the page against the app's drawable resources.
        webView.loadDataWithBaseURL("file:///android_res/drawable/", ResourceUtils.replaceResourceStrings(getActivity(), htmlSource), "text/html" , "UTF-8", null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.d("Web Console: onPageFinished "+view.getTitle());

                // Hides the indicator that loadPage showed before starting this load.
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void resetState() {
        welcomePageWillNotShowingAgain();
    }
}
