/*
 * Shows the server's latest connection log as styled HTML in a WebView dialog, with plus and minus
 * buttons that change the text size. The constructor records which connection attempt is current.
 * onCreate builds the view, renders the log once and subscribes to the server's events, and onStop
 * unsubscribes. On each SessionAvailableEvent the log is re-rendered only while the server is
 * still on the attempt recorded at construction, so a dialog opened for one attempt stops
 * refreshing once a newer attempt begins.
 */
package dssl.client.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.restful.Server;
import dssl.client.util.Utils;

public class DebugConnectionLog extends Dialog {

    private Server server;
    private long showingConnectionAttemptWithIndex;
    /**
     * Text size in dp, changed in steps of 0.5. It is converted for the WebView default font size
     * and is also written into the page's CSS.
     */
    private float fontSize = 3f;
    private WebView mLogWebView;

    public DebugConnectionLog(Context context, Server server) {
        super(context);
        setTitle("Connection log");
        this.server = server;
        showingConnectionAttemptWithIndex = server.attemptConnectionCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_connection_log);
        ((Button) findViewById(R.id.debuglog_plus_button)).setOnClickListener((v) -> {
            fontSize = fontSize + 0.5f;
            mLogWebView.getSettings().setDefaultFontSize(Utils.pixelSizeFromDp(fontSize));
            updateWebViewData();
        });

        ((Button) findViewById(R.id.debuglog_minus_button)).setOnClickListener((v) -> {
            fontSize = fontSize - 0.5f;
            // Clamped so that repeated presses stop at 0.5: from the starting 3.0, five presses
            // reach 0.5 and any further press leaves it there.
            fontSize = Math.max(0.5f, fontSize);
            mLogWebView.getSettings().setDefaultFontSize(Utils.pixelSizeFromDp(fontSize));
            updateWebViewData();
        });

        // The button listeners above run only on click, after this assignment, so mLogWebView is
        // already set when they use it.
        mLogWebView = (WebView) findViewById(R.id.connection_log_webview);
        mLogWebView.setBackgroundColor(getContext().getResources().getColor(R.color.colorSurface));
        mLogWebView.setHorizontalScrollBarEnabled(false);
        mLogWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mLogWebView.getSettings().setDefaultFontSize(Utils.pixelSizeFromDp(fontSize));
        updateWebViewData();

        // Subscribing last means events arrive only after the WebView exists and has rendered
        // once. onStop removes this subscription.
        server.getEventSubscription().subscribe(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        server.getEventSubscription().unsubscribe(this);
    }

    @Subscribe
    @UiThread
    public void onAvailableChanged(SessionAvailableEvent e)  {
        if (showingConnectionAttemptWithIndex == server.attemptConnectionCount) {
            updateWebViewData();
        }
    }

    /**
     * Rebuilds the whole page on every call, with server.lastConnectionLog inserted as raw HTML
     * into the body and the current fontSize inserted into each CSS class. The page is loaded with
     * a null base URL and utf-8 encoding.
     */
    private void updateWebViewData() {
        String webContent = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<title>Debug connection log</title>\n" +
                "<style>body {\n" +
                "\tbackground-color:transparent;\n" +
                "\tcolor: #c7d9e5;\n" +
                "\tpadding: 0px;\n" +
                "\tmargin: 0px;\n" +
                "\theight: 100%;\n" +
                "\twidth: 100%;\n" +
                "}\n" +
                "p { margin: 0; word-wrap: break-word; }" +
                ".mainTimestampTextColor { color:#666666; size:" + fontSize + "; }\n" +
                ".mainDebugTextColor {color:#7b782b; size:" + fontSize + "; }\n" +
                ".mainInfoTextColor { color:#7385a8; size:" + fontSize + "; }\n" +
                ".mainErrorTextColor { color:#e06935; size:" + fontSize + "; }\n" +
                ".mainSuccessTextColor { color:#63d574; size:" + fontSize + "; }</style>" +
                "\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8;\"/>\n" +
                "</head><body>\n" +
                server.lastConnectionLog + "\n" +
                "</body></html>";
        mLogWebView.loadDataWithBaseURL(null, webContent, "text/html", "utf-8", null);
    }
}
