/*
 * When a page finishes loading, injects a viewport meta tag sized to the WebView's current width
 * and height, then tells the optional listener.
 */
package com.solrelio.weblinkserver;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WLPWebViewClient extends WebViewClient
{
	public interface OnPageFinishedListener
	{
		void onPageLoaded(WebView view, String url);
	}
	
	private OnPageFinishedListener pageFinishedListener;
	
	public void setOnPageFinishedListener(OnPageFinishedListener listener)
	{
		pageFinishedListener = listener;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// For an 800 by 480 view the tag content is 'width=800, height=480, ...', which pins the
		// page layout to the view's pixel size with zooming turned off.
		String javascript = String.format(
				"var meta = document.createElement('meta');\n" +
				"meta.id = 'viewport';\n" +
				"meta.name='viewport';\n" + 
			    "meta.content = 'width=%d, height=%d, target-densitydpi=device-dpi, user-scalable=no';\n" + 
			    "document.getElementsByTagName('head')[0].appendChild(meta);", view.getWidth(), view.getHeight());		
		
		view.loadUrl("javascript:" + javascript);
		if(pageFinishedListener != null)
		{
			pageFinishedListener.onPageLoaded(view, url);
		}
	}
}
