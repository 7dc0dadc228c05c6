/*
 * Shows a help layout as an overlay dialog built with DialogBuilder.createGrayDlg, with a help bar
 * holding a close button added along its bottom. A tap on the layout, the bar or the button runs
 * doClose, and so does a message sent 12 seconds after show. doClose notifies the OnCloseListener
 * and then dismisses the dialog.
 */
package com.ixleria.tools.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixleria.tools.R;

public class HelpMask {
	private static final String TAG = "HelpMask";
	private static final boolean mDebug = false;
	
	private static final int WAIT_LONG = 12 * 1000;
	private static final int MESSAGE_HIDE_MASK = 0;
	
	/**
	 * Created with the looper of the constructing thread, so the timeout runs doClose on that
	 * thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_HIDE_MASK:
				doClose();
				break;
			default:
				break;
			}
		}
	};
	
	private Activity mActivity = null;
	public interface OnCloseListener{
		public void onCloseClicked();
	}
	private OnCloseListener mListener = null;
	private Dialog mDialog = null;
	
	public HelpMask(Activity context){
		mActivity = context;
	}
	
	public void show(int layoutId){
		show(layoutId, true);
	}
	
	public void show(int layoutId, boolean fullScreen){
		LayoutInflater in = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout root must be a ViewGroup. The bar's ALIGN_PARENT_BOTTOM rule takes effect
		// only when that root is a RelativeLayout.
		ViewGroup content = (ViewGroup)in.inflate(layoutId, null);
		LinearLayout frame = (LinearLayout)in.inflate(R.layout.ltools_layout_help_bar, null);
		
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClose();
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		content.addView(frame, lp);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClose();
			}
		});
		
		ImageButton btn = (ImageButton)frame.findViewById(R.id.help_close_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClose();
			}
		});
		
		DialogBuilder build = new DialogBuilder(mActivity);
		build.setView(content);
		build.setCancelable(true);
		// build.show finds this dialog already built and shows it, instead of creating the framed
		// dialog.
		mDialog = build.createGrayDlg(fullScreen);
		build.show();
		sendHideMaskMessage();
	}
	
	private void doClose(){
		if (mListener != null)
			mListener.onCloseClicked();
		hide();
	}
	
	public boolean isShowing(){
		return (mDialog != null && mDialog.isShowing());
	}
	
	/**
	 * hide mask
	 */
	public void hide(){
		try {
			if (mDialog != null && mDialog.isShowing()){
				// Dismissing is skipped while the activity is finishing, but the reference is
				// dropped either way.
				if (mActivity != null && !mActivity.isFinishing()){
					mDialog.dismiss();
				}
				mDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void sendHideMaskMessage(){
		// Removing any pending message first restarts the 12-second countdown when show is called
		// again.
		mHandler.removeMessages(MESSAGE_HIDE_MASK);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_HIDE_MASK),
				WAIT_LONG);
	}
	public void setOnCloseClicked(OnCloseListener listener){
		mListener = listener;
	}
}
