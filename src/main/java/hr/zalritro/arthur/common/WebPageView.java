/*
 * WebView shown inside the native screen, with JavaScript and DOM storage enabled. Its navigation
 * is filtered, and page progress is exposed in the public loadState field.
 * shouldOverrideUrlLoading checks each navigation. The exact allowed URL always loads. Otherwise
 * native code decides when a native handle is set. Without a handle the page stays put, and URLs
 * outside the allowed prefix go to Callback's openUrl. loadState is 2 while a page loads, 1 after
 * an error and 0 after a finished page that passes the same filter. setBounds needs the view to
 * already have RelativeLayout params.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

class WebPageView extends WebView {

    public int loadState = 0;
    private long screenHandle;
    private String allowedUrl;
    private long nativeHandle;

    public WebPageView(Context ctx, long screenHandle) {
        super(ctx);
        this.screenHandle = screenHandle;
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs the navigation filter again on the finished URL, with the same side effects
                // as a real check: a native check or an openUrl call. A page the filter would
                // block leaves loadState unchanged.
                if (!shouldOverrideUrlLoading(view, url)) {
                    loadState = 0;
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadState = 2;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error state holds until the next page start sets 2.
                loadState = 1;
                DiagnosticLog.info(description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An exact match with the allowed URL always loads in this view, before any native
                // check.
                if (allowedUrl != null && allowedUrl.equals(url)) {
                    return false;
                }
                if (nativeHandle != 0) {
                    // When the native check returns true this returns false, and the WebView loads
                    // the URL itself.
                    return !Natives.webViewCheckUrl(url, nativeHandle);
                }
                // Without a native handle every other URL is kept out of this view; only those
                // outside the allowed prefix are also opened through Callback. With no allowed URL
                // set, navigation is blocked and nothing is opened.
                if (allowedUrl != null && !url.startsWith(allowedUrl)) {
                    Callback.instance().openUrl(url, "");
                }
                return true;
            }
        });
    }

    public void hideView() {
        // GONE also removes the view from layout; setBounds makes it visible again.
        setVisibility(View.GONE);
    }

    public void setAllowedUrl(String value) {
        allowedUrl = value;
    }

    public void setNativeHandle(long ref) {
        nativeHandle = ref;
    }

    public void setBounds(int x1, int y1, int x2, int y2) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Throws ClassCastException unless the parent supplied RelativeLayout params; null params
        // pass the cast and fail with NullPointerException on the next line.
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
        relParams.leftMargin = x1;
        relParams.topMargin = y1;
        // Bounds are corner coordinates: (10, 20, 110, 70) gives a 100 x 50 view at left 10, top
        // 20. A difference of -1 or -2 would be read as MATCH_PARENT or WRAP_CONTENT.
        relParams.height = y2 - y1;
        relParams.width = x2 - x1;
        setLayoutParams(relParams);
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the native screen instead of the WebView's own history; the press is
            // always consumed.
            ScreenData.sendKeyDown(screenHandle, keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ScreenData.sendKeyUp(screenHandle, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }
}
