/*
 * Shows a full-screen layout holding a text field with a transparent background and an opaque
 * black view of full size. The black view is added after the field, so the screen appears black.
 */
package com.solrelio.weblinkserver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class WLPLockScreenActivity extends Activity
{
	private EditText inputField;
	private View blackoutView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		inputField = new EditText(this);
		inputField.setBackgroundColor(0x00000000);
		inputField.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(inputField);
		
		blackoutView = new View(this);
		blackoutView.setBackgroundColor(0xff000000);
		blackoutView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Children are drawn in the order they were added, so this view covers the input field.
		layout.addView(blackoutView);
		
		setContentView(layout);		
	}
}
