package com.solrelio.weblinkserver;

import android.widget.LinearLayout;

/**
 * Protected: only subclasses can create it, and they pass a null Context to LinearLayout.
 */
public class WLNotDrawableLinearLayout extends LinearLayout implements IWLNotDrawable 
{
	protected WLNotDrawableLinearLayout() 
	{
		super(null);
	}
}
