/*
 * Window features must be requested before content is set, which is why the title is removed ahead
 * of setContentView.
 */
package com.ixleria.tools.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A Dialog in the given theme that shows the given view as its whole content.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, View content, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
	}
}
