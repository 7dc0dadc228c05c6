/*
 * Shows a loading dialog from ltools_layout_progress_mask in the LToolsDimBgDlg style, with
 * back-key and outside-touch cancellation set by the flags. Any cancel calls the given listener's
 * onClick with a null view. Returns the shown dialog, or null when show throws, so callers must
 * check for null before dismissing.
 */
package com.ixleria.tools.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixleria.tools.R;

public class ProgressMask {

	private static final boolean mDebug = false;

	private static final String TAG = "ProgressMask";

	/**
	 * show progress mask
	 * @param am Application or Activity
	 * @param bBackCancle is the back key valid
	 * @param bTouchCancle is the touch valid
	 * @param cancleListener is the cancle Listener
	 * @return Dialog
	 */
	public static Dialog showProgressMask(Context am, boolean bBackCancle, boolean bTouchCancle, View.OnClickListener cancleListener) {
		return showProgressMask(am, bBackCancle, bTouchCancle, cancleListener, R.layout.ltools_layout_progress_mask, R.style.LToolsDimBgDlg);
	}

	private static Dialog showProgressMask(Context am, boolean bBackCancle, boolean bTouchCancle, final View.OnClickListener cancleListener, int layout,
			int style) {
		Dialog dialog = null;

		LayoutInflater inflater = (LayoutInflater) am.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout's root must be a LinearLayout, or this cast throws ClassCastException.
		LinearLayout loadingLayout = (LinearLayout) inflater.inflate(layout, null);
		dialog = new MyDialog(am, loadingLayout, style);

		if (bBackCancle) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}

		if (bTouchCancle) {
			dialog.setCanceledOnTouchOutside(true);
		} else {
			dialog.setCanceledOnTouchOutside(false);
		}

		// Runs only on cancel (back key or outside touch), not on a plain dismiss.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancleListener != null) {
					cancleListener.onClick(null);
				}
			}

		});

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// FLAG_DIM_BEHIND is set, but with a dim amount of 0 nothing behind the dialog is
		// darkened.
		lp.dimAmount = 0f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// show can throw, for example when the context's window is no longer valid; the exception
		// is printed and null is returned.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dialog = null;
		}

		return dialog;
	}
}
