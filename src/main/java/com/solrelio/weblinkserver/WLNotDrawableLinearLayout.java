package com.solrelio.weblinkserver;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Protected: only subclasses can create it, and they pass their Context to LinearLayout.
 */
public class WLNotDrawableLinearLayout extends LinearLayout implements IWLNotDrawable 
{
	protected WLNotDrawableLinearLayout(Context context) 
	{
		super(context);
	}
}
