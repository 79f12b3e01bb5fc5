/*
 * Shows a full-screen WebView in a presentation and links its touches and a native soft keyboard
 * to the page. onCreate wraps the WebView in a RelativeLayout, enables JavaScript and DOM storage,
 * and exposes this object to pages as WebLinkHost. When a touch lifts, the WebLink script that
 * onPageLoaded injects is asked whether a text input sits under that point. Keyboard text returns
 * to the page through escapeForJavaScript. onStart registers the root view with the server, and
 * onStop unregisters it about a second later and destroys the WebView.
 */
package com.solrelio.weblinkserver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solrelio.mcs.logger.MCSLogger;

class WLWebVideoPresentation extends WLPresentation implements
		WLPWebViewClient.OnPageFinishedListener {

	private View anchorView;

	public RelativeLayout getLayout() {
		return layout;
	}

	/**
	 * Scales each axis by layout size over view size. For example, a 200-pixel-wide view and a
	 * 1000-pixel-wide layout give scaleX = 1000 / 200 = 5.
	 */
	public void forwardTouchEvent(View view, MotionEvent motionEvent) {
		float width = view.getWidth();
		float height = view.getHeight();
		if (layout == null) {
			return;
		}

		float width2 = layout.getWidth();
		float height2 = layout.getHeight();
		// A zero size would give a scale of zero or infinity, so the event is dropped until both
		// views are laid out.
		if (width2 <= 0 || height2 <= 0 || width <= 0 || height <= 0) {
			return;
		}

		float scaleX = width2 / width;
		float scaleY = height2 / height;
		MotionEvent motionEvent2 = WLEventUtils.transformMotionEvent(motionEvent, 0, 0, scaleX,
				scaleY);
		if (motionEvent2 != null) {
			layout.getWidth();
			layout.getHeight();
			// The event goes to the layout only when handleTouchEvent does not claim it.
			if (!handleTouchEvent(motionEvent2)) {
				layout.dispatchTouchEvent(motionEvent2);
			}

			// Only the transformed event is recycled; the incoming event stays with its caller.
			motionEvent2.recycle();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MCSLogger.log("WebVideoPresentation",
				"onStart()! entering presentation!");
		// getLayout() is set only in onCreate, so this needs onCreate to have run first.
		View layout = getLayout().getRootView();
		if (layout != null) {
			WLServer.getInstance().registerView(layout);
		}

		WLPresentation.onPresentationStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MCSLogger.log("WebVideoPresentation",
				"onStop()! cleaning up presentation!");
		if (anchorView != null) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					WLServer.getInstance()
							.unregisterView(anchorView.getRootView());

				}
			}, 1000L);
		}

		// The root view is read now and captured, and the delayed runnable unregisters it about
		// one second later.
		final View layout = getLayout().getRootView();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (layout != null) {
					WLServer.getInstance().unregisterView(layout);
				}

			}
		}, 1000L);
		WLPresentation.onPresentationStopped();
		// The field is cleared after destroy so that the null check prevents a second destroy.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		final Context context = getContext();
		// Work posted here, such as the keyboard watcher's loadUrl calls and the delayed
		// unregistering, runs on the main looper.
		handler = new Handler(context.getMainLooper());
		final RelativeLayout layout = new RelativeLayout(context);
		// -1 is MATCH_PARENT for both dimensions.
		layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		webView = new WebView(context);
		webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		layout.addView(webView);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Only a finger lift asks the page whether an input lies at that point. Returning
				// false still lets the WebView handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String script = "javascript:WebLink.checkForKeyboardInput("
							+ event.getX() + "," + event.getY() + ")";
					webView.loadUrl(script);
				}
				return false;
			}
		});

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);


		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		WLPWebViewClient webViewClient = new WLPWebViewClient();
		webView.setWebViewClient(webViewClient);
		webViewClient.setOnPageFinishedListener(this);
		// The injected script calls showKeyboard and hideKeyboard on this object under the name
		// WebLinkHost.
		webView.addJavascriptInterface(this, "WebLinkHost");
		setContentView(layout);
		// forwardTouchEvent and addCloseButton both use this field.
		this.layout = layout;
		webView.requestFocus();
		if (showCloseButton) {
			addCloseButton();
		}
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	private void addCloseButton() {
		Button button = new Button(getContext());
		button.setText("Close Screen");
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		// Rules 11 and 10 are ALIGN_PARENT_RIGHT and ALIGN_PARENT_TOP, which put the wrap-content
		// button in the top-right corner.
		layoutParams.addRule(11);
		layoutParams.addRule(10);
		button.setLayoutParams(layoutParams);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				WLWebVideoPresentation.this.dismiss();
			}
		});
		layout.addView(button);
	}

	WebView webView;
	private RelativeLayout layout;
	/**
	 * These fields are package-visible so that the keyboard listener classes can read and change
	 * them directly.
	 */
	EditText keyboardEditText;
	Activity activity;
	TextWatcher keyboardTextWatcher;
	private boolean showCloseButton;
	protected Handler handler;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		MCSLogger.log("WebVideoPresentation", "onAttachToWindow");
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MCSLogger.log("WebVideoPresentation", "onDetachedFromWindow");
	}

	/**
	 * Backslash-escapes double and single quotes, the backslash and \n, \r, \f, \t and \b, so the
	 * result can sit inside a quoted JavaScript literal. For example, it's becomes it\'s. All
	 * other characters are copied unchanged, and empty input gives an empty string.
	 */
	final String escapeForJavaScript(String str) {
		char[] chars = str.toCharArray();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '\"':
				builder.append("\\\"");
				break;
			default:
				builder.append(chars[i]);
				break;
			case '\\':
				builder.append("\\\\");
				break;
			case '\'':
				builder.append("\\\'");
				break;
			case '\n':
				builder.append("\\n");
				break;
			case '\r':
				builder.append("\\r");
				break;
			case '\f':
				builder.append("\\f");
				break;
			case '\t':
				builder.append("\\t");
				break;
			case '\b':
				builder.append("\\b");
				break;
			}
		}
		String escaped = builder.toString();
		return escaped;
	}

	/**
	 * Runs after each page load. The script creates WebLink only if it is missing, and records a
	 * tapped textarea or input of a listed type. setKeyboardText writes into that element and then
	 * dispatches an input event so that page code watching the value sees the change.
	 */
	@Override
	public void onPageLoaded(WebView view, String url) {
		String js = "javascript:"
				+ "console.log('Keyboard JS injection started... ...');"
				+ "if (typeof (WebLink) === 'undefined') { WebLink = {}; }"
				+ "WebLink.inputTypes = ['email', 'number', 'password', 'search', 'tel', 'text', "
				+ " 'url'];"
				+ "WebLink.keyboardInput = null;"
				+ ""
				+ "WebLink.checkForKeyboardInput = function(clientX, clientY) {"
				+ "  var element = document.elementFromPoint(clientX, clientY);"
				+ "  if(element != null && ( (element.nodeName.toLowerCase() === 'input' " 
				+ " && this.inputTypes.indexOf(element.type) != -1"
				+ ") || element.nodeName.toLowerCase() === 'textarea')) {"
				+ "    WebLink.keyboardInput = element;"
				+ "    WebLinkHost.showKeyboard(element.type, element.getBoundingClientRect().bottom, '');"
				+ "  }"
				+ "  else {"
				+ "    console.log('WebLinkHost.hideKeyboard');" 
				+ "    WebLinkHost.hideKeyboard();"
				+ "  }" 
				+ "};"
				+ ""
				+ "WebLink.setKeyboardText = function(text) {"
				+ "  if (WebLink.keyboardInput) "
				+ " {" 
				+ "     WebLink.keyboardInput.value = text;" 
				+ "     "
				+ "    /*"
				+"     *  A fix for Angular; "
				+"     *  also other code may depend on notifications for changed value of an input" 
				+"     */"
				+ "    var evt = document.createEvent('HTMLEvents');"
				+"    evt.initEvent('input', false, true);" 
				+ "    WebLink.keyboardInput.dispatchEvent(evt);"
				+ "  }" 
				+ "};" 
				+ ""
				+ "console.log('Keyboard JS injection finished...');";

		// Loading a javascript: URL evaluates the script in the current page.
		view.loadUrl(js);
	}
}
