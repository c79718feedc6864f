package dssl.client.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports its page events to one {@link Listener}: page start, finish and error,
 * a link to another site, and a download.
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        /**
         * A link to a host other than the loaded page's; the view does not follow it.
         */
        void onExternalPageRequest(String url);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
    }

    private Listener listener;

    public AdvancedWebView(Context context) {
        super(context);
    }

    /**
     * Reports to the listener through a client of this view's own; a client set later takes over
     * the page events, while downloads still reach the listener. The activity is the one that
     * shows the view; nothing here needs more of it.
     */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The field is read at each event, so a later setListener with null ends the
                // reports.
                if (AdvancedWebView.this.listener != null) {
                    AdvancedWebView.this.listener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (AdvancedWebView.this.listener != null) {
                    AdvancedWebView.this.listener.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (AdvancedWebView.this.listener != null) {
                    AdvancedWebView.this.listener.onPageError(errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no page loaded yet, or a link without a host such as mailto:, the WebView
                // handles the link itself.
                String current = view.getUrl();
                String host = Uri.parse(url).getHost();
                if (current == null || host == null || host.equals(Uri.parse(current).getHost())) {
                    return false;
                }
                if (AdvancedWebView.this.listener != null) {
                    AdvancedWebView.this.listener.onExternalPageRequest(url);
                }
                // True keeps the WebView from loading the link.
                return true;
            }
        });
        // Set apart from the client, so a later setWebViewClient does not cut off downloads.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (this.listener != null) {
                this.listener.onDownloadRequested(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
    }
}
