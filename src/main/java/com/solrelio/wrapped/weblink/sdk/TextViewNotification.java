/*
 * Callback reporting that a view changed and whether it is done.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.view.View;

interface TextViewNotification {
	public void notifyViewChanged(final View view, final boolean done);
}
