/*
 * Builds a dialog from settings collected through setters: title, message, a custom view, a text
 * list or an icon grid, and up to three buttons. create inflates a gray or black frame layout,
 * hides every part left unset, and wraps the frame in a MyDialog whose style follows the bottom
 * and dim flags. createGrayDlg instead wraps only the custom view. The result is kept in mDialog,
 * which show reuses or creates. Button and item clicks dismiss it and set it to null, so a later
 * show builds a fresh dialog.
 */
package com.ixleria.tools.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.tools.R;
import com.ixleria.tools.sys.TxtTools;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogBuilder
 * 
 * dialog类，可显示图标、文本、多行文本、列表；
 * 支持单选、全屏等
 */
public class DialogBuilder {
	/**
	 * Null before create and after any button or item click, which tells show to build the dialog
	 * again.
	 */
	private Dialog mDialog = null;
	private Context mContext = null;
	
	private String mStrTitle = null;
	private String mStrMessage = null;
	
	private DialogInterface.OnClickListener mNegativeListener = null;
	private DialogInterface.OnClickListener mPositiveListener = null;
	private DialogInterface.OnClickListener mNeutralListener = null;
	private DialogInterface.OnClickListener mListClickListener = null;
	
	/**
	 * A value of -1 keeps the button hidden; any other value is a string resource id used as the
	 * button label.
	 */
	private int mPositiveStrId = -1;
	private int mNeutralStrId = -1;
	private int mNegativeStrId = -1;
	
	private View mContentView = null;
	
	private boolean mCancelable = true;
	
	private CharSequence[] mListItems = null;
	/**
	 * Index checked in a radio list, or -1 for none.
	 */
	private int mSelectedItem = -1;
	/**
	 * Holds one of the LIST_TYPE constants. The icon types select the grid, and the other types
	 * select the text list.
	 */
	private int mListType = 0;
	
	public static final int LIST_TYPE_NORMAL = 0;
	public static final int LIST_TYPE_RADIO = 1;
	public static final int LIST_TYPE_GOTO = 2;
	public static final int LIST_TYPE_ICON_V = 3;
	public static final int LIST_TYPE_ICON_H = 4;
	
	public static final int STYLE_GRAY = 0;
	public static final int STYLE_BLACK = 1;
	
	private boolean mStyleBottom = false;
	private List<IconItem> mIconList = null;
	private int mStyle = STYLE_GRAY;
	private boolean mDimBg = true;
	
	public DialogBuilder(Context context) {
		mContext = context;
	}
	
	public void setStyleBottom(boolean b){
		mStyleBottom = b;
	}
	
	public void setDimBg(boolean b){
		mDimBg = b;
	}
	
	public void setTitle(int strResId) {
		mStrTitle = mContext.getString(strResId);
	}
	
	public void setTitle(String strTitle){
		mStrTitle = strTitle;
	}

	public void setMessage(int strResId) {
		mStrMessage = mContext.getString(strResId);
	}
	
	public void setMessage(String strMsg){
		mStrMessage = strMsg;
	}
	
	public void setPositiveButton(int posResId,
								  DialogInterface.OnClickListener buttonPosListener) {
		mPositiveStrId = posResId;
		mPositiveListener = buttonPosListener;
	}

	public void setNeutralButton(int neutralResId,
								  DialogInterface.OnClickListener buttonNeutralListener) {
		mNeutralStrId = neutralResId;
		mNeutralListener = buttonNeutralListener;
	}
	
	public void setNegativeButton(int negResId,
								  DialogInterface.OnClickListener buttonNegListener) {
		mNegativeStrId = negResId;
		mNegativeListener = buttonNegListener;
	}

	public void setView(View contentView) {
		mContentView = contentView;
	}
	
	/**
	 * Clears the text items, so only the grid shows. Horizontal mode also puts every icon in a
	 * single row.
	 */
	public void setIconItems(List<IconItem> iconItems, boolean bVertical,
			DialogInterface.OnClickListener listener){
		mIconList = iconItems;
		mListItems = null;
		mListClickListener = listener;
		if (bVertical){
			mListType = LIST_TYPE_ICON_V;
		} else {
			mListType = LIST_TYPE_ICON_H;
		}
	}
	
	/**
	 * Clears the icon items, so only the list shows. defItem is checked only when listType is
	 * LIST_TYPE_RADIO.
	 */
	public void setItems(CharSequence[] items, int listType, int defItem,
			DialogInterface.OnClickListener listener) {
		mListItems = items;
		mIconList = null;
		mListClickListener = listener;
		mSelectedItem = defItem;
		mListType = listType;
	}
	
	/**
	 * Wraps the custom view directly, without the frame, title, list or buttons, and stores the
	 * dialog so that show uses it.
	 */
	public Dialog createGrayDlg(boolean fullscreen){
		if (fullscreen)
			mDialog = new MyDialog(mContext, mContentView, R.style.LToolsFullScreenDlg);
		else
			mDialog = new MyDialog(mContext, mContentView, R.style.LToolsGrayDlg);
		mDialog.setCanceledOnTouchOutside(mCancelable);
		mDialog.setCancelable(mCancelable);
		
		return mDialog;
	}
	
	public void setStyle(int style){
		mStyle = style;
	}
	
	/**
	 * create dialog - need to call show()
	 * 
	 * @return Dialog
	 */
	public Dialog create(){
		LinearLayout layoutDlg;
		LayoutInflater in = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mStyle == STYLE_GRAY){
			layoutDlg = (LinearLayout) in.inflate(R.layout.ltools_dlg_frame,
					null);
		} else {
			layoutDlg = (LinearLayout) in.inflate(R.layout.ltools_dlg_frame_black,
					null);
		}
		

		TextView txtTitle = (TextView) layoutDlg.findViewById(R.id.txt_title);
		if (mStrTitle == null) {
			txtTitle.setVisibility(View.GONE);
		} else {
			txtTitle.setText(mStrTitle);
		}

		TextView txtMsg = (TextView) layoutDlg.findViewById(R.id.txt_msg);
		// Lets a long message scroll inside its TextView.
		txtMsg.setMovementMethod(ScrollingMovementMethod.getInstance());		
		if (mStrMessage == null) {
			txtMsg.setVisibility(View.GONE);
		} else {
			txtMsg.setText(mStrMessage);
		}

		FrameLayout layoutContent = (FrameLayout) layoutDlg.findViewById(R.id.layout_content);
		if (mContentView == null) {
			layoutContent.setVisibility(View.GONE);
		} else if (mContentView != null) {
			layoutContent.addView(mContentView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		ListView list = (ListView) layoutDlg.findViewById(R.id.list);
		if (mListItems == null){
			list.setVisibility(View.GONE);
		} else {
			loadList(list);
		}
		
		GridView grid = (GridView)layoutDlg.findViewById(R.id.grid);
		if (mIconList == null){
			grid.setVisibility(View.GONE);
		} else {
			loadGrid(grid);
		}
		
		// With no button set, the button bar and the line above it are hidden as well.
		int count = loadButtons(layoutDlg);
		if (count == 0){
			View layoutLine = layoutDlg.findViewById(R.id.layout_line);
			layoutLine.setVisibility(View.GONE);
			View layoutBtn = layoutDlg.findViewById(R.id.layout_btn);
			layoutBtn.setVisibility(View.GONE);
		}

		// The bottom style takes precedence, and the dim flag only chooses between the two centred
		// styles.
		if (mStyleBottom){
			mDialog = new MyDialog(mContext, layoutDlg,
					R.style.LToolsBottomDlg);
			Window win = mDialog.getWindow();
			win.setGravity(Gravity.BOTTOM);
		} else {
			if (mDimBg){
				mDialog = new MyDialog(mContext, layoutDlg,
						R.style.LToolsDimBgDlg);
			} else {
				mDialog = new MyDialog(mContext, layoutDlg,
						R.style.LToolsNormalDlg);
			}
		}
		// A Context that is not an Activity has no window token, so the dialog becomes a system
		// alert window, which needs the system alert window permission.
		if (!(mContext instanceof Activity)) {
			Window w = mDialog.getWindow();
			w.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		mDialog.setCanceledOnTouchOutside(mCancelable);
		mDialog.setCancelable(mCancelable);
		
		return mDialog;
	}
	
	private void loadGrid(GridView grid) {
		grid.setCacheColorHint(0); //set transparent color
		if (mListType == LIST_TYPE_ICON_V) {
			if (mStyle == STYLE_GRAY){
				grid.setAdapter(new IconAdapter(mContext,
						R.layout.ltools_item_icon_v, mIconList));
			} else {
				grid.setAdapter(new IconAdapter(mContext,
						R.layout.ltools_item_icon_v_black, mIconList));
			}
		} else if (mListType == LIST_TYPE_ICON_H) {
			if (mStyle == STYLE_GRAY){
				grid.setAdapter(new IconAdapter(mContext,
						R.layout.ltools_item_icon_h, mIconList));
			} else {
				grid.setAdapter(new IconAdapter(mContext,
						R.layout.ltools_item_icon_h_black, mIconList));
			}
			// One column per icon keeps every icon on a single row, e.g. four icons give four
			// columns. The vertical mode keeps the grid's own column count.
			grid.setNumColumns(mIconList.size());
		}
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The dialog is dismissed and cleared before the listener runs; the listener still
				// receives it.
				Dialog dialog = mDialog;
				if (mDialog != null){
					mDialog.dismiss();
					mDialog = null;
				}
				mListClickListener.onClick(dialog, position);
			}
		});
	}
	
	private void loadList(ListView list) {
		list.setCacheColorHint(0); //set transparent color
		if (mListType == LIST_TYPE_NORMAL) {
			if (mStyle == STYLE_GRAY){
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						R.layout.ltools_item_simple, mListItems));
			} else {
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						R.layout.ltools_item_simple_black, mListItems));
			}
		} else if (mListType == LIST_TYPE_RADIO) {
			if (mStyle == STYLE_GRAY){
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						R.layout.ltools_item_single_choice, mListItems));
			} else {
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						R.layout.ltools_item_single_choice_black, mListItems));
			}
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The default item is marked before any click, so the radio list opens with it
			// checked.
			if (mSelectedItem != -1){
				list.setItemChecked(mSelectedItem, true);
			}
		} else {
			// Any type other than normal or radio, including LIST_TYPE_GOTO, uses the goto item
			// layout.
			if (mStyle == STYLE_GRAY){
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						R.layout.ltools_item_goto, mListItems));
			} else {
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						R.layout.ltools_item_goto_black, mListItems));
			}
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// As in loadGrid, the listener receives the dismissed dialog.
				Dialog dialog = mDialog;
				if (mDialog != null){
					mDialog.dismiss();
					mDialog = null;
				}
				mListClickListener.onClick(dialog, position);
			}
		});
	}
	
	class IconAdapter extends ArrayAdapter<IconItem> {
		private int mResourceId;

		public IconAdapter(Context context, int resource, List<IconItem> objects) {
			super(context, resource, objects);
			mResourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused. An icon id of -1
			// hides the image.
			IconItem item = getItem(position);
			LinearLayout userListItem = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(mResourceId, userListItem, true);

			TextView txt = (TextView) userListItem.findViewById(R.id.txt_title);
			txt.setText(item.mText);
			ImageView img = (ImageView) userListItem.findViewById(R.id.img_icon);
			if (item.mImgId != -1){
				img.setImageResource(item.mImgId);
				img.setVisibility(View.VISIBLE);
			} else {
				img.setImageResource(R.drawable.ltools_none);
				img.setVisibility(View.GONE);
			}

			return userListItem;
		}

	}
	
	public static class IconItem {
		public String mText = null;
		public int mImgId = -1;

		public IconItem(String text, int imgId) {
			mText = text;
			mImgId = imgId;
		}
	}
	
	public class ViewHolder{
		public TextView info;
	}

	
	/**
	 * show dialog
	 */
	public void show(){
		// Reuses a dialog built by create or createGrayDlg. Exceptions from showing, such as a
		// window whose activity is gone, are printed and swallowed.
		if (mDialog == null)
			create();
		try{
			mDialog.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		// Only the back-key cancel flag of a built dialog changes here; touch-outside cancelling
		// takes the new value on the next create.
		if (mDialog != null)
			mDialog.setCancelable(mCancelable);
	}

	/**
	 * Returns how many buttons are shown, from 0 to 3, which create uses to hide the button bar.
	 */
	private int loadButtons(LinearLayout layoutDlg) {
		int count = 0;
		Button btn = (Button) layoutDlg.findViewById(R.id.btn_positive);
		if (mPositiveStrId == -1) {
			btn.setVisibility(View.GONE);
		} else {
			count++;
			btn.setText(mContext.getString(mPositiveStrId));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismissal, so it receives the dialog still showing,
					// unlike list and grid clicks. A null listener still lets the button close the
					// dialog.
					if (mPositiveListener != null) {
						mPositiveListener.onClick(mDialog,
								DialogInterface.BUTTON_POSITIVE);
					}
					if (mDialog != null){
						mDialog.dismiss();
						mDialog = null;
					}
				}
			});
		}
		
		btn = (Button) layoutDlg.findViewById(R.id.btn_neutral);
		if (mNeutralStrId == -1) {
			btn.setVisibility(View.GONE);
		} else {
			count++;
			btn.setText(mContext.getString(mNeutralStrId));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNeutralListener != null) {
						mNeutralListener.onClick(mDialog,
								DialogInterface.BUTTON_NEUTRAL);
					}
					if (mDialog != null){
						mDialog.dismiss();
						mDialog = null;
					}
				}
			});
		}
		
		btn = (Button) layoutDlg.findViewById(R.id.btn_negative);
		if (mNegativeStrId == -1) {
			btn.setVisibility(View.GONE);
		} else {
			count++;
			btn.setText(mContext.getString(mNegativeStrId));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNegativeListener != null) {
						mNegativeListener.onClick(mDialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
					if (mDialog != null){
						mDialog.dismiss();
						mDialog = null;
					}
				}
			});
		}
		
		return count;
	}
	
	/**
	 * Shows a message with one negative button labelled with the platform Cancel string and no
	 * listener, so tapping it only closes the dialog.
	 */
	public static void showDialog(Activity activity, String title, String message){
		DialogBuilder dlg = new DialogBuilder(activity);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setNegativeButton(android.R.string.cancel, null);
		dlg.show();
	}
	
	/**
	 * get the item max width
	 */
	public static int getListMaxWidth(Context context, CharSequence[] list){
		// Returns the widest entry as measured by TxtTools at the small dialog text size, cut to
		// whole pixels. An empty array gives 0.
		float len = 0;
		for (int i=0;i<list.length;++i){
			float l = TxtTools.getStrLength(list[i].toString(), 
					context.getResources().getDimensionPixelSize(R.dimen.ltools_dlg_text_small_size));
			if (l > len)
				len = l;
		}
		return (int)len;
	}
	
	/**
	 * get the icon item max width
	 */
	public static int getListMaxWidth(Context context, ArrayList<IconItem> list){
		// Same measurement as the array version, taken over the icon item texts.
		float len = 0;
		for (int i=0;i<list.size();++i){
			float l = TxtTools.getStrLength(list.get(i).mText, 
					context.getResources().getDimensionPixelSize(R.dimen.ltools_dlg_text_small_size));
			if (l > len)
				len = l;
		}
		return (int)len;
	}
}
