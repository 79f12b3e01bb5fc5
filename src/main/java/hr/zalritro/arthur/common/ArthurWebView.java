/*
 * Places a WebPageView inside a full-screen RelativeLayout added to the root view of one display.
 * Most public calls start with init, which builds the view again whenever that display's root
 * context changes. load and loadHtml bind a native handle and content, show sets bounds and fades
 * the view in, and hide fades it out before hiding it and clearing the handle. A global layout
 * listener shrinks the layout when the visible frame loses more than a quarter of the root height,
 * as when a soft keyboard opens.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

public class ArthurWebView
{
	private RelativeLayout mLayout;

	public ArthurWebView(long displayId)
	{
		this.mDisplayId = displayId;
		init();
	}

	public void hide()
	{
		init();

		if (mWebView != null)
		{
            mFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The handle is cleared only when the fade ends, so it stays bound during the
                    // animation.
                    mWebView.hideView();
                    mWebView.setNativeHandle(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mWebView.startAnimation(mFadeOut);
		}

	}

	public void load(String url, long nativeHandle)
	{
		init();

		if (mWebView == null)
		{
			return;
		}

		mWebView.setNativeHandle(nativeHandle);
		// A plain URL load sets no allowed URL; loadHtml instead allows its base URL.
		mWebView.setAllowedUrl(null);
		mWebView.loadUrl(url);
	}

	public void loadHtml(String html, String url, long nativeHandle)
	{
		init();

		if (mWebView == null)
		{
			return;
		}

		mWebView.setNativeHandle(nativeHandle);
		mWebView.setAllowedUrl(url);
		mWebView.loadDataWithBaseURL(url, html,"text/html", null, null);
	}

	public void setCookie(String url, String cookie)
	{
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, cookie);
	}

	public void show(int x1, int y1, int x2, int y2)
	{
		init();

		if (mWebView != null)
		{
			// Resetting the stored height makes the next layout pass recompute the layout height.
			usableHeightPrevious = 0;
            // x values are ordered, y values are used as given.
            mWebView.setBounds(
					Math.min(x1, x2),
					y1,
					Math.max(x1, x2),
					y2
            );

			mWebView.startAnimation(mFadeIn);
			mWebView.requestFocus();
		}
	}

	public int status()
	{
		return mWebView.loadState;
	}

	private int computeUsableHeight()
	{
		Rect r = new Rect();
		mLayout.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}

	/**
	 * Does nothing when the display has no root view; a new root context yields a new view, layout
	 * and listener.
	 */
	private void init()
	{
		ViewGroup rootView = ScreenData.getRootView(mDisplayId);
		if (rootView == null)
			return;

        if (mWebView == null || rootView.getContext() != mWebView.getContext())
		{
			Context context = rootView.getContext();

			mFadeIn.setDuration(500);
			mFadeOut.setDuration(500);

			mWebView = new WebPageView(context, mDisplayId);
			mWebView.setVisibility(View.GONE);
			mWebView.setFocusableInTouchMode(true);

			mLayout = new RelativeLayout(context);
			mLayout.addView(mWebView, new RelativeLayout.LayoutParams(0, 0));
			mLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> possiblyResizeChildOfContent());

			rootView.addView(mLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			));
        }
	}

	private void possiblyResizeChildOfContent()
	{
		int usableHeightNow = computeUsableHeight();
		ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();

		if (usableHeightNow != usableHeightPrevious)
		{
			int usableHeightSansKeyboard = mLayout.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;

			// With root height 1920, a visible height of 1000 differs by 920, more than 480, so
			// the height becomes 1000; a visible height of 1800 restores 1920.
			if (heightDifference > (usableHeightSansKeyboard/4))
			{
				// keyboard probably just became visible
				layoutParams.height = usableHeightSansKeyboard - heightDifference;
			}
			else
			{
				// keyboard probably just became hidden
				layoutParams.height = usableHeightSansKeyboard;
			}

			mLayout.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

    Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
    Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);

	private final long mDisplayId;
	/**
	 * Last visible height handled; 0 forces the next layout pass to recompute.
	 */
	private int usableHeightPrevious;
	private WebPageView mWebView;
}
