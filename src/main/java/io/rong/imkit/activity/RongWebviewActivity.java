/*
 * Builds its page in code when the base class's onCreate calls createApp: a vertical layout with a
 * title bar above a WebView that fills the rest, then loads the "url" extra if there is one. Each
 * page title goes to the registered listener, or straight into the title bar when none is set.
 * Subclasses such as CombineWebViewActivity call super.createApp first and then use mWebView and
 * mTitleBar. Back walks through the web history before the activity closes, and the WebView is
 * destroyed with the activity.
 */
package io.rong.imkit.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import io.rong.imkit.widget.TitleBar;

/** Shows the web page at the "url" extra under a top bar whose title follows the page. */
public class RongWebviewActivity extends RongBaseNoActionbarActivity {

    /** Told each title the page gets. */
    public interface OnTitleReceivedListener {
        void onTitleReceived(String title);
    }

    public static final String URL = "url";

    protected TitleBar mTitleBar;
    protected WebView mWebView;
    private OnTitleReceivedListener onTitleReceivedListener;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitleBar = new TitleBar(this);
        mTitleBar.setOnBackClickListener(new TitleBar.OnBackClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
        root.addView(mTitleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that the page follows inside this WebView instead of
        // passing them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A set listener takes over the title completely. CombineWebViewActivity sets an
                // empty one so that its fixed title is not replaced by the page's title.
                if (onTitleReceivedListener != null) {
                    onTitleReceivedListener.onTitleReceived(title);
                } else {
                    mTitleBar.setTitle(title);
                }
            }
        });
        // Height 0 with weight 1 gives the WebView all the height the title bar leaves.
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // With no "url" extra nothing loads here, so a subclass can load its own address after
        // calling super.
        String url = getIntent().getStringExtra(URL);
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Setting null sends later titles to the title bar again.
     */
    public void setOnTitleReceivedListener(OnTitleReceivedListener listener) {
        this.onTitleReceivedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Back first steps back through the pages opened inside the WebView. The activity closes
        // only from the first page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
