/*
 * Runs a file browser over a local disk or one of two network disk back ends, chosen from the disk
 * type saved in ExParams. User actions such as taps, long presses, menu choices and the back key
 * call methods on mDisk, a DiskBase. The disk reports back through a DiskBase.Callback, which
 * replaces mData, sets mSearching and redraws the list and the top and bottom bars. List positions
 * from item clicks index into mData, so mData must always match what the list shows. onCreate has
 * to build the list, the bottom bar and mOptFile before resetDisk runs, because resetDisk and the
 * callbacks use all three.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.explorer.DiskBase.FileInfo;
import com.ixleria.explorer.ExOptFile.CompleteListener;
import com.ixleria.tools.network.NetTools;
import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.LangTools;
import com.ixleria.tools.sys.PackageTools;
import com.ixleria.tools.sys.SysTools;
import com.ixleria.tools.ui.DialogBuilder;
import com.ixleria.tools.ui.DialogBuilder.IconItem;
import com.ixleria.tools.ui.HelpMask;
import com.ixleria.tools.ui.HelpMask.OnCloseListener;
import com.ixleria.tools.ui.UITools;

import java.io.File;
import java.util.ArrayList;

public class ExActivity extends Activity {
	private static final String TAG = "ExActivity";
	private static final boolean mDebug = false;

	private TextView mTxtStatus = null;
	private EditText mSearchEdit = null;
	private CheckBox mCheckCase = null;
	private CheckBox mCheckSubdir = null;
	private ExOptFile mOptFile = null;
	private ExListView mListView = null;
	/**
	 * Entries currently shown. It is replaced on every onGetListCompleted and may be null, which
	 * makes the list show an empty-state message instead.
	 */
	private ArrayList<FileInfo> mData = null;

	/**
	 * Allowed extensions split from the comma-separated explorer_ext extra; for example "txt,epub"
	 * gives {"txt", "epub"}. Null means no extension filter, and initList passes that fact to the
	 * list as a flag.
	 */
	private String[] mExt = null;

	/**
	 * Position whose context menu is open, read later by that menu's click handler.
	 */
	private int mTmpPos = 0;
	/**
	 * Both item lists are rebuilt each time their dialog opens. The handlers find the chosen
	 * action by comparing the item's text with string resources, so item order is free but texts
	 * must be distinct.
	 */
	private ArrayList<IconItem> mMenuItems = new ArrayList<IconItem>();
	private ArrayList<IconItem> mMoreItems = new ArrayList<IconItem>();

	/**
	 * True while the list shows search results. Set from onGetListCompleted, it changes back
	 * handling, the menus, the bottom bar and the status text.
	 */
	private boolean mSearching = false;
	private TextView mListNone = null;

	private String mHomeDir = SysTools.getSdPath();
	private DiskBase mDisk = null;
	/**
	 * When true, the next non-null list restores the scroll position saved by mDisk.savePosition.
	 * resetList clears it only when it receives a non-null list.
	 */
	private boolean mNeedLoadPosition = false;

	private ExParams mParams = null;
	/**
	 * Existing directory taken from the intent data. resetDisk consumes it once.
	 */
	private String mSetDir = null;

	/**
	 * When true, opening a matching file returns its path to the caller instead of launching a
	 * reader.
	 */
	private boolean mNeedReturn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lex_activity_main);

		// Created before the extras are read because initList and resetDisk both read it.
		mParams = new ExParams(this);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String title = bundle.getString("explorer_title");
			if (title != null) {
				this.setTitle(title);
			}

			String ext = bundle.getString("explorer_ext");
			mNeedReturn = bundle.getBoolean("need_return", false);
			if (ext != null) {
				mExt = ext.split(",");
			}

			// A missing home extra falls back to the SD card path again, since getString replaced
			// the default with null.
			mHomeDir = bundle.getString("home");
			if (mHomeDir == null) {
				mHomeDir = SysTools.getSdPath();
			}

			String dataDir = bundle.getString("data_dir");
			if (dataDir != null) {
				ExTools.setDataPath(dataDir);
			}
		}

		// A path from the intent data is used only if it exists on disk; otherwise the saved disk
		// and directory apply.
		Uri uri = intent.getData();
		if (uri != null) {
			String dir = uri.getPath();
			if (FileTools.isExist(dir)) {
				mSetDir = dir;
			}
		}

		ImageButton imgReturn = (ImageButton) findViewById(R.id.btn_return);
		imgReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});

		ImageButton imgExit = (ImageButton) findViewById(R.id.ex_exit);
		imgExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exit button always finishes with RESULT_CANCELED.
				returnWithResult(null, false);
			}
		});

		TextView txtTitle = (TextView)findViewById(R.id.txt_title);
		txtTitle.setText(R.string.lex_open_file);
		txtTitle.setContentDescription(getString(R.string.lex_open_file));

		mTxtStatus = (TextView) findViewById(R.id.ex_status);

		ImageButton imgMenu = (ImageButton)findViewById(R.id.ex_menu);
		imgMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFuncDialog();
			}
		});
		
		// Looked up before initList and resetDisk, because resetDisk calls resetBottomBar, which
		// clears and fills this layout.
		mLayoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);

		initList();

		mOptFile = new ExOptFile(this);
		// After a file operation that changes the directory, this reloads the list and keeps the
		// scroll position.
		mOptFile.setCompleteListener(new CompleteListener() {
			@Override
			public void complete(boolean refresh) {
				if (refresh) {
					mNeedLoadPosition = true;
					mDisk.getList();
				}
			}
		});

		// resetDisk creates mDisk and starts a login or a list load. resetTopBar must come after
		// it because it reads mDisk.getDirDesc.
		resetDisk();
		resetTopBar();
		resetBottomBar();
		showHelpMask();
	}

	@Override
	public void onDestroy() {
		if (mDisk != null) {
			// Persists the disk's state, such as its current directory, before the activity goes
			// away.
			mDisk.save();
		}

		super.onDestroy();
	}
	
	protected void showFuncDialog() {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setStyle(DialogBuilder.STYLE_BLACK);
		builder.setDimBg(false);

		// Network disks offer a switch to the other two disks plus login or logout, depending on
		// isLogged; the local disk offers only the two network disks.
		mMoreItems.clear();
		// disk type: 0 local, 1 vdisk, 2 baidu
		if (mParams.getDiskType() == ExParams.DISK_LOCAL) {
			mMoreItems.add(new IconItem(this.getString(R.string.lex_disk_vdisk),
					R.drawable.lex_menu_sina));
			mMoreItems.add(new IconItem(this.getString(R.string.lex_disk_baidu),
					R.drawable.lex_menu_baidu));
		} else if (mParams.getDiskType() == ExParams.DISK_VDISK) {
			mMoreItems.add(new IconItem(this.getString(R.string.lex_disk_local),
					R.drawable.lex_menu_local));
			mMoreItems.add(new IconItem(this.getString(R.string.lex_disk_baidu),
					R.drawable.lex_menu_baidu));
			if (mDisk.isLogged()) {
				mMoreItems.add(new IconItem(this.getString(R.string.lex_logout),
						R.drawable.lex_menu_log));
			} else {
				mMoreItems.add(new IconItem(this.getString(R.string.lex_login),
						R.drawable.lex_menu_log));
			}
		} else {
			mMoreItems.add(new IconItem(this.getString(R.string.lex_disk_local),
					R.drawable.lex_menu_local));
			mMoreItems.add(new IconItem(this.getString(R.string.lex_disk_vdisk),
					R.drawable.lex_menu_sina));
			if (mDisk.isLogged()) {
				mMoreItems.add(new IconItem(this.getString(R.string.lex_logout),
						R.drawable.lex_menu_log));
			} else {
				mMoreItems.add(new IconItem(this.getString(R.string.lex_login),
						R.drawable.lex_menu_log));
			}
		}
		
		// layout type: 0 table, 1 list
		if (mParams.getLayoutType() == ExParams.LAYOUT_LIST) {
			mMoreItems.add(new IconItem(this.getString(R.string.lex_layout_table),
					R.drawable.lex_menu_table));
		} else {
			mMoreItems.add(new IconItem(this.getString(R.string.lex_layout_list),
					R.drawable.lex_menu_list));
		}

		// Add, search and home appear only outside search mode. Add is local only, and search and
		// home also need the network disk to be logged in.
		if (mSearching == false) {
			if (mParams.getDiskType() == ExParams.DISK_LOCAL) {
				mMoreItems.add(new IconItem(this.getString(R.string.lex_add),
						R.drawable.lex_menu_add));
			}
			if (mParams.getDiskType() == ExParams.DISK_LOCAL || mDisk.isLogged()) {
				mMoreItems.add(new IconItem(this.getString(R.string.lex_search),
						R.drawable.lex_menu_find));
				mMoreItems.add(new IconItem(this.getString(R.string.lex_home),
						R.drawable.lex_menu_home));
			}
		}
		
		if (mDisk.support(DiskBase.TYPE_SUPPORT_MULTI_SELECT) == true
				&& mListView.getMultiSelect() == false
				&& mSearching == false) {
			mMoreItems.add(new IconItem(this.getString(R.string.lex_multi_select),
					R.drawable.lex_menu_select));
		}

		if (mMoreItems.size() == 0) {
			return;
		}

		// Each case changes the saved params first, then rebuilds whatever depends on them (the
		// list layout or the whole disk).
		builder.setIconItems(mMoreItems, true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ExActivity.this.getString(R.string.lex_layout_table).equals(
						mMoreItems.get(which).mText)) {
					mParams.setLayoutType(ExParams.LAYOUT_TABLE);
					mListView.resetLayoutType();
				} else if (ExActivity.this.getString(R.string.lex_layout_list).equals(
						mMoreItems.get(which).mText)) {
					mParams.setLayoutType(ExParams.LAYOUT_LIST);
					mListView.resetLayoutType();
				} else if (ExActivity.this.getString(R.string.lex_disk_local).equals(
						mMoreItems.get(which).mText)) {
					mParams.setDiskType(ExParams.DISK_LOCAL);
					resetDisk();
				} else if (ExActivity.this.getString(R.string.lex_disk_vdisk).equals(
						mMoreItems.get(which).mText)) {
					mParams.setDiskType(ExParams.DISK_VDISK);
					resetDisk();
				} else if (ExActivity.this.getString(R.string.lex_disk_baidu).equals(
						mMoreItems.get(which).mText)) {
					mParams.setDiskType(ExParams.DISK_BAIDU);
					resetDisk();
				} else if (ExActivity.this.getString(R.string.lex_home).equals(
						mMoreItems.get(which).mText)) {
					// Home means mHomeDir on the local disk and the disk's base directory on a
					// network disk.
					if (mParams.getDiskType() == ExParams.DISK_LOCAL) {
						mDisk.setDir(mHomeDir);
					} else {
						mDisk.setBaseDir();
					}
					mDisk.getList();
				} else if (ExActivity.this.getString(R.string.lex_search).equals(
						mMoreItems.get(which).mText)) {
					// Multi-select is turned off first so the search results are never shown in
					// selection mode.
					mListView.setMultiSelect(false);
					showSearchDlg();
				} else if (ExActivity.this.getString(R.string.lex_add).equals(
						mMoreItems.get(which).mText)) {
					doAdd();
				} else if (ExActivity.this.getString(R.string.lex_multi_select).equals(
						mMoreItems.get(which).mText)) {
					// The bottom bar is rebuilt to show the delete, copy and cut buttons of
					// selection mode.
					mListView.setMultiSelect(true);
					resetBottomBar();
				} else if (ExActivity.this.getString(R.string.lex_login).equals(
						mMoreItems.get(which).mText)) {
					doLogin();
				} else if (ExActivity.this.getString(R.string.lex_logout).equals(
						mMoreItems.get(which).mText)) {
					mDisk.logout();
				}
			}
		});

		Dialog dialog = builder.create();
		
		Window win = dialog.getWindow();
		// Anchored top-right just below the title bar. The width is the widest item text plus
		// icon, both paddings and a margin, so every label fits on one line.
		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		LayoutParams params = win.getAttributes();
		params.width = DialogBuilder.getListMaxWidth(this, mMoreItems)
				+ this.getResources().getDimensionPixelSize(R.dimen.ltools_dlg_icon_size)
				+ this.getResources().getDimensionPixelSize(R.dimen.ltools_dlg_padding_left)
				+ this.getResources().getDimensionPixelSize(R.dimen.ltools_dlg_padding_right)
				+ this.getResources().getDimensionPixelSize(R.dimen.ltools_margin_normal);
		params.y = this.getResources().getDimensionPixelSize(R.dimen.lex_title_height);
		win.setAttributes(params);
		
		dialog.show();
	}

	private EditText mRenameEdit = null;
	/**
	 * Prefills the field with the last path component; for example "/sdcard/a/b.txt" shows
	 * "b.txt". On OK the old path and the new text go to mDisk.doRename unchecked, and the result
	 * comes back through the disk.
	 */
	public void doRename(final String path) {
		DialogBuilder build = new DialogBuilder(this);
		build.setTitle(this.getString(R.string.lex_rename));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lex_dlg_rename, null) ;//XML布局文件
		mRenameEdit = (EditText) layout.findViewById(R.id.edit_name);
		File basefile = new File(path);
		mRenameEdit.setText(basefile.getName());
		build.setView(layout);
		build.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newName = mRenameEdit.getText().toString();
				if (mDisk != null) {
					mDisk.doRename(path, newName);
				}
			}
		});

		build.setNegativeButton(android.R.string.cancel,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		build.show();
	}

	private EditText mAddEdit = null;
	/**
	 * Asks for a name and passes the raw text to mDisk.doAdd. The function menu offers this only
	 * on the local disk.
	 */
	public void doAdd() {
		DialogBuilder build = new DialogBuilder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lex_dlg_add, null) ;
		mAddEdit = (EditText) layout.findViewById(R.id.add_edit);

		build.setTitle(this.getString(R.string.lex_add_title));
		build.setView(layout);
		build.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mDisk != null) {
					mDisk.doAdd(mAddEdit.getText().toString());
				}
			}
		});

		build.setNegativeButton(android.R.string.cancel, null);

		build.show();
	}

	/**
	 * Swaps in a disk matching the saved type, or the local disk when mSetDir is set. It also
	 * resets search and selection state and wires the callback, then either logs in or loads the
	 * list.
	 */
	private void resetDisk() {
		if (mDisk != null) {
			// The old disk saves its state before it is replaced, so switching back later resumes
			// there.
			mDisk.save();
		}
		mSearching = false;
		// An incoming directory from the intent data forces the local disk whatever disk type is
		// saved, and saves the local type, so menus and messages follow the disk shown. mSetDir is
		// cleared after its first use.
		if (mParams.getDiskType() == ExParams.DISK_LOCAL
				|| mSetDir != null) {
			mDisk = new DiskLocal(this, mParams, mHomeDir);
			if (mSetDir != null) {
				mParams.setDiskType(ExParams.DISK_LOCAL);
				mDisk.setDir(mSetDir);
				mSetDir = null;
			}
		} else {
			if (mParams.getDiskType() == ExParams.DISK_BAIDU) {
				mDisk = new DiskBaidu(this, mParams);
			} else {
				mDisk = new DiskVdisk(this, mParams);
			}
		}

		// Selections made on the previous disk are dropped, and the bottom bar follows the new
		// disk's paste state.
		mListView.setMultiSelect(false);
		resetBottomBar();

		mDisk.setCallback(new DiskBase.Callback() {
			@Override
			public void onLoginCompleted(boolean success) {
				// On failure the list is cleared with null, so the empty view shows the
				// not-logged-in message.
				if (success == false) {
					Toast.makeText(ExActivity.this, getString(R.string.lex_login_failed),
							Toast.LENGTH_LONG).show();
					resetList(null);
				} else {
					mDisk.getList();
				}
			}

			@Override
			public void onGetListCompleted(ArrayList<FileInfo> list, boolean searching) {
				// Search results never restore a saved position; the position stays saved for
				// returning to the directory.
				mSearching = searching;
				if (mSearching) {
					mNeedLoadPosition = false;
				}
				resetList(list);
				resetBottomBar();
			}

			@Override
			public void onFileOpened(FileInfo info) {
				openFile(info);
			}

			@Override
			public void onLogoutCompleted() {
				// After logout the login flow starts again, or the no-network toast appears.
				doLogin();
			}

			@Override
			public void onNetError() {
				Toast.makeText(ExActivity.this, getString(R.string.lex_net_error),
						Toast.LENGTH_LONG).show();
			}
		});

		if (mDisk.isLogged() == false) {
			doLogin();
		} else {
			mDisk.getList();
		}
	}

	/**
	 * With no network it skips login, shows a toast and asks the disk for its list instead.
	 */
	private void doLogin() {
		int netStatus = NetTools.getNetStatus(this);
		if (netStatus == NetTools.NET_STATUS_NONE) {
			Toast.makeText(this, getString(R.string.lex_net_error),
					Toast.LENGTH_LONG).show();
			mDisk.getList();
		} else {
			mDisk.login();
		}
	}

	/**
	 * Stores the list, picks a scroll target and refreshes the status line. The target is the
	 * saved position only when a reload asked for it and the list is non-null; otherwise -1. A
	 * null list leaves mNeedLoadPosition pending.
	 */
	protected void resetList(ArrayList<FileInfo> list) {
		mData = list;
		if (mData == null) {
			resetList(-1);
		} else {
			if (mNeedLoadPosition) {
				resetList(mDisk.loadPosition());
			} else {
				resetList(-1);
			}
			mNeedLoadPosition = false;
		}

		resetTopBar();
	}

	/**
	 * A null path cancels. Otherwise the result carries a file URI with a wildcard type and a
	 * boolean "read" extra. It always finishes the activity.
	 */
	private void returnWithResult(String path, boolean read) {
		Intent intent = new Intent();

		if (path == null) {
			this.setResult(RESULT_CANCELED, intent);
		} else {
			Uri uri = Uri.fromFile(new File(path));
			intent.setDataAndType(uri, "*/*"); 
			this.setResult(RESULT_OK, intent);
			intent.putExtra("read", read);
		}
		this.finish();
	}

	/**
	 * Handles the first state that applies: leaves search mode and reloads the directory at its
	 * saved position, leaves selection mode, or asks the disk to go up. The activity closes only
	 * when the disk cannot go back further (or there is no disk).
	 */
	private void doBack() {
		if (mSearching) {
			mSearching = false;
			mNeedLoadPosition = true;
			mDisk.getList();
			resetTopBar();
		} else if (mListView.getMultiSelect() == true) {
			mListView.setMultiSelect(false);
			resetBottomBar();
		} else if (mDisk == null || mDisk.doBack() == false) {
			returnWithResult(null, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// A repeat count of 0 means a held back key navigates up only once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			doBack();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// menu key is consumed
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void initList() {
		mListNone = (TextView) this.findViewById(R.id.ex_none);
		mListView = (ExListView) this.findViewById(R.id.ex_list);
		mListView.setContentDescription(getString(R.string.lex_desc_file_list));

		// The flag is true when no extension filter was given.
		mListView.init(mExt == null, mParams);

		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				doMore(position);
				return true;
			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				doClickItem(position);
			}
		});

		mListView.setMoreClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				doMore(position);
			}
		});
	}

	/**
	 * Search results offer only properties, since the file menu acts on the browsed directory.
	 * Otherwise the scroll position is saved before the menu opens, so a later reload can restore
	 * it.
	 */
	protected void doMore(int position) {
		if (mSearching) {
			mOptFile.showProperty(ExActivity.this, mData.get(position));
		} else {
			mDisk.savePosition(mListView.getFirstVisiblePosition());
			showMenuDlg(position);
		}
	}

	/**
	 * Folders and the parent entry change directory. Only entering a folder saves the position,
	 * and only the parent entry asks to restore one, so going back up returns to where the user
	 * was. Files go to mDisk.optFile, which ends in onFileOpened and openFile.
	 */
	private void doClickItem(int position) {
		// file type: 0 parent, 1 directory, 2 file
		final int type = mData.get(position).mType;
		if (type != ExDefine.FILETYPE_FILE) {
			if (type == ExDefine.FILETYPE_DIR) {
				mDisk.savePosition(mListView.getFirstVisiblePosition());
			}
			mDisk.setDir(mData.get(position).getRealPath());
			if (type == ExDefine.FILETYPE_RETURN) {
				mNeedLoadPosition = true;
			} else {
				mNeedLoadPosition = false;
			}
			mDisk.getList();
			resetTopBar();
		} else {
			final String name = mData.get(position).mName;
			// With a filter, a file must match an allowed extension or be a zip or epub; anything
			// else is refused here with a toast.
			if (mExt != null
					&& !FileTools.isFixType(name, mExt)
					&& !ExFileType.isZipFile(name, this)
					&& !ExFileType.isEpubBook(name, this)) {
				Toast.makeText(this, getString(R.string.lex_unknown_type),
						Toast.LENGTH_LONG).show();
			} else {
				mDisk.optFile(mData.get(position));
			}
		}
	}

	/**
	 * Type checks use the local path (a network file has been fetched to it), while the extension
	 * filter uses the display name. Zip and epub files are unpacked by mOptFile, each with its own
	 * description text.
	 */
	private void openFile(FileInfo info) {
		final String path = info.mLocalPath;
		final String name = info.mName;

		if (ExFileType.isZipFile(path, this)) {
			mOptFile.doUnzip(path, getString(R.string.lex_unzip_desc));
		} else if (ExFileType.isEpubBook(path, this)) {
			mOptFile.doUnzip(path, getString(R.string.lex_epub_info));
		}  else {
			if (FileTools.isFixType(name, mExt)) {
				if (mNeedReturn) {
					returnWithResult(path, true);
				} else {
					openBook(this, path);
				}
			} else if (mExt == null) {
				// Without a filter, any other file goes to the system's default handler for its
				// type. If no app can handle it, a message dialog is shown.
				final File file = new File(path);
				Intent i = ExFileType.getDefaultIntent(ExActivity.this, file);
				if (i != null) {
					startActivity(i);
				} else {
					DialogBuilder builder = new DialogBuilder(this);
					builder.setTitle(R.string.ltools_info);
	
					builder.setMessage(R.string.lex_without_software);
	
					builder.setPositiveButton(android.R.string.cancel, null);
					builder.show();
				}
			} else {
				Toast.makeText(this, getString(R.string.lex_unknown_type),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends a text/plain view intent for the file, pinned to the first of two reader packages
	 * found installed. If neither is installed the intent stays implicit and the system resolves a
	 * viewer. NEW_TASK is added, and the "save" extra is false.
	 */
	protected void openBook(Activity activity, String path)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);

		if (PackageTools.checkPackage(activity, "com.xieyan.book")) {
			intent.setPackage("com.xieyan.book");
		} else if (PackageTools.checkPackage(activity, "com.ixleria.reader")) {
			intent.setPackage("com.ixleria.reader");
		}
		intent.putExtra("save", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Uri uri = Uri.fromFile(new File(path));
		intent.setDataAndType(uri, "text/plain");

		startActivity(intent);
	}

	private void showMenuDlg(int pos) {
		// no menu for the parent entry
		if (mData.get(pos).mType == ExDefine.FILETYPE_RETURN) {
			return;
		}

		// Remembered for the menu handler, which runs after this method returns.
		mTmpPos = pos;

		mMenuItems.clear();

		String path = mData.get(pos).getRealPath();

		@SuppressWarnings("unused")
		File selected = new File(path);

		DialogBuilder build = new DialogBuilder(this);
		
		// File-changing actions are offered only on the local disk; properties are offered on
		// every disk.
		if (mParams.getDiskType() == ExParams.DISK_LOCAL) {
			mMenuItems.add(new IconItem(this.getString(R.string.lex_rename),
					R.drawable.lex_menu_rename));
			mMenuItems.add(new IconItem(this.getString(R.string.ltools_delete),
					R.drawable.lex_menu_delete));
			mMenuItems.add(new IconItem(this.getString(R.string.lex_copy),
					R.drawable.lex_menu_copy));
			mMenuItems.add(new IconItem(this.getString(R.string.lex_cut),
					R.drawable.lex_menu_cut));
		}

		mMenuItems.add(new IconItem(this.getString(R.string.lex_prop),
				R.drawable.lex_menu_prop));

		if (mMenuItems.size() == 0) {
			return;
		}

		build.setIconItems(mMenuItems, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ExActivity.this.getString(R.string.lex_rename).equals(
						mMenuItems.get(which).mText)) {
					doRename(mData.get(mTmpPos).getRealPath());
				} else if (ExActivity.this.getString(R.string.ltools_delete).equals(
						mMenuItems.get(which).mText)) {
					if (mDisk != null) {
						mDisk.doDelete(mData.get(mTmpPos));
					}
				} else if (ExActivity.this.getString(R.string.lex_cut).equals(
						mMenuItems.get(which).mText)) {
					if (mDisk != null) {
						mDisk.doCut(mData.get(mTmpPos));
					}
					resetBottomBar();
				} else if (ExActivity.this.getString(R.string.lex_copy).equals(
						mMenuItems.get(which).mText)) {
					if (mDisk != null) {
						mDisk.doCopy(mData.get(mTmpPos));
					}
					resetBottomBar();
				} else if (ExActivity.this.getString(R.string.lex_paste).equals(
						mMenuItems.get(which).mText)) {
					if (mDisk != null) {
						mDisk.doPaste();
					}
				} else if (ExActivity.this.getString(R.string.lex_prop).equals(
						mMenuItems.get(which).mText)) {
					mOptFile.showProperty(ExActivity.this, mData.get(mTmpPos));
				}
			}
		});

		Dialog dialog = build.create();
			
		Window win = dialog.getWindow();
		win.setGravity(Gravity.TOP);
		LayoutParams params = win.getAttributes();
		params.width = LayoutParams.FILL_PARENT;
		// Child views are indexed from the first visible row; for example, position 12 with first
		// visible 10 is child 2. If the row is off screen the child is null and no menu is shown.
		View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
		Rect rect = new Rect();
		if (view != null) {
			view.getGlobalVisibleRect(rect);
			Rect frame = new Rect();
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible frame is the status bar height. Subtracting it turns the
			// row's screen bottom into a window offset, so the menu opens just under the pressed
			// row.
			int statusBarHeight = frame.top;
			try {
				if (view != null) {
					params.y = rect.bottom - statusBarHeight;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			win.setAttributes(params);
			dialog.show();
		}
	}

	/**
	 * Both options start checked and are hidden when the disk does not support them; a hidden box
	 * still reports checked. The search runs in the disk's current directory, and an empty keyword
	 * shows a toast instead.
	 */
	private void showSearchDlg() {
		DialogBuilder build = new DialogBuilder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lex_dlg_search, null) ;//XML布局文件
		mSearchEdit = (EditText) layout.findViewById(R.id.search_edit);
		mCheckCase = (CheckBox) layout.findViewById(R.id.check_case);
		mCheckCase.setChecked(true);
		if (mDisk != null && mDisk.support(DiskBase.TYPE_SEARCH_SUPPORT_CASE) == false) {
			mCheckCase.setVisibility(View.GONE);
		}

		mCheckSubdir = (CheckBox) layout.findViewById(R.id.check_subdir);
		mCheckSubdir.setChecked(true);
		if (mDisk != null && mDisk.support(DiskBase.TYPE_SEARCH_SUPPORT_SUBDIR) == false) {
			mCheckSubdir.setVisibility(View.GONE);
		}
		build.setTitle(this.getString(R.string.lex_search_title));

		build.setView(layout);

		build.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] keywords = new String [] { mSearchEdit.getText().toString() };
				if (keywords[0] != null && keywords[0].length() != 0) {
					// The position is saved so leaving search through doBack can restore it.
					mDisk.savePosition(mListView.getFirstVisiblePosition());
					mDisk.doSearch(mDisk.getDir(), keywords,
							mCheckCase.isChecked(), mCheckSubdir.isChecked(), false,
							getString(R.string.lex_searching) + " " + keywords[0]);
				} else {
					Toast.makeText(ExActivity.this, getString(R.string.lex_search_null),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		build.setNegativeButton(android.R.string.cancel, null);
		build.show();
	}

	private LinearLayout mLayoutBottom = null;
	/**
	 * Selection mode shows delete, copy and cut, plus paste when the disk holds a clipboard and
	 * the list is not search results. Outside selection mode the bar shows only paste, or hides
	 * when there is nothing to paste.
	 */
	private void resetBottomBar() {
		mLayoutBottom.removeAllViews();
		if (mListView.getMultiSelect() == true) {
			mLayoutBottom.setVisibility(View.VISIBLE);
			mLayoutBottom.addView(createBottomButton(R.string.ltools_delete, R.drawable.lex_menu_delete));
			mLayoutBottom.addView(createBottomButton(R.string.lex_copy, R.drawable.lex_menu_copy));
			mLayoutBottom.addView(createBottomButton(R.string.lex_cut, R.drawable.lex_menu_cut));
			if (mDisk != null && mDisk.canPaste() && mSearching == false) {
				mLayoutBottom.addView(createBottomButton(R.string.lex_paste, R.drawable.lex_menu_paste));
			}
		} else {
			if (mDisk != null && mDisk.canPaste() && mSearching == false) {
				mLayoutBottom.setVisibility(View.VISIBLE);
				mLayoutBottom.addView(createBottomButton(R.string.lex_paste, R.drawable.lex_menu_paste));
			} else {
				mLayoutBottom.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches on the button's text, matching how createBottomButton labels it. Copy and cut
	 * rebuild the bar so paste appears. Delete and paste leave the refresh to the disk's callback.
	 */
	OnClickListener mBottomClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			
			if (getString(R.string.lex_copy).equals(button.getText())) {
				mDisk.doCopy(mListView.getSelectedList());
				resetBottomBar();
			} else if (getString(R.string.lex_cut).equals(button.getText())) {
				mDisk.doCut(mListView.getSelectedList());
				resetBottomBar();
			} else if (getString(R.string.ltools_delete).equals(button.getText())) {
				mDisk.doDelete(mListView.getSelectedList());
			} else if (getString(R.string.lex_paste).equals(button.getText())) {
				mDisk.doPaste();
			}
		}
	};

	/**
	 * The icon is fixed at 64x64 px above the label. A weight of 1 with fill-parent width makes
	 * all buttons share the bar's width equally.
	 */
	private Button createBottomButton(int strId, int imgId) {
		final Button button = new Button(this);
		Drawable d = this.getResources().getDrawable(imgId);
		d.setBounds(0, 0, 64, 64);
		button.setCompoundDrawables(null, d, null, null);
		button.setText(strId);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				UITools.getDefaultSize(this, android.R.attr.textAppearanceSmall));
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT,
				1.0f));
		button.setOnClickListener(mBottomClickListener);
		return button;
	}

	/**
	 * In search mode the status shows the hit count. The "sub" wording is used when the count
	 * reaches ExDefine.SEARCH_MAX_ITEMS, the total wording otherwise, and an empty result shows
	 * nothing. Outside search it shows the disk's directory description.
	 */
	private void resetTopBar() {
		if (mSearching) {
			if (mData == null || mData.size() == 0) {
				mTxtStatus.setText("");
			} else if (mData.size() >= ExDefine.SEARCH_MAX_ITEMS) {
				mTxtStatus.setText(getString(R.string.lex_status_search_sub) + " "
						+ mData.size() + " " + getString(R.string.lex_status_search_end));
			} else {
				mTxtStatus.setText(getString(R.string.lex_status_search_total) + " "
						+ mData.size() + " " + getString(R.string.lex_status_search_end));
			}
		} else {
			mTxtStatus.setText(mDisk.getDirDesc());
		}

		// The accessibility description prefixes a position label to whatever status text was
		// chosen.
		mTxtStatus.setContentDescription(getString(R.string.lex_desc_position)
				+ mTxtStatus.getText().toString());
	}

	/**
	 * saved is a scroll target, with -1 for none. An empty or null list hides the list and shows
	 * one message, checked in order: not logged in (network disks), no search hits, an empty
	 * network root with a per-disk hint, or a generic "none".
	 */
	private void resetList(int saved) {
		mListView.resetList(mData, mSearching, saved);

		if (mData == null || mData.size() == 0) {
			mListView.setVisibility(View.GONE);
			mListNone.setVisibility(View.VISIBLE);

			if (mParams.getDiskType() != ExParams.DISK_LOCAL
					&& mDisk.isLogged() == false) {
				mListNone.setText(R.string.lex_not_logged);
			} else if (mSearching) {
				mListNone.setText(R.string.lex_search_none);
			} else {
				if (mParams.getDiskType() == ExParams.DISK_BAIDU && 
						mDisk.mDir != null
						&& mDisk.mDir.equals(mDisk.mBaseDir)) {
					mListNone.setText(R.string.lex_baidu_root_none);
				} else if (mParams.getDiskType() == ExParams.DISK_VDISK && 
						mDisk.mDir != null
						&& mDisk.mDir.equals(mDisk.mBaseDir)) {
					mListNone.setText(R.string.lex_vdisk_root_none);
				} else {
					mListNone.setText(R.string.lex_none);
				}
			}
		} else {
			mListView.setVisibility(View.VISIBLE);
			mListNone.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result)   
	{
		// The disk handles results it started, such as login screens; only results it declines
		// reach the default handling.
		if (mDisk.onActivityResult(requestCode, resultCode, result) == false) {
			super.onActivityResult(requestCode, resultCode, result); 
		}
	}

	void showHelpMask() {
		// The help layout is shown only when LangTools.isZh() is true. Closing it stores false so
		// the mask does not appear again.
		if (mParams.isShowHelpEx(true)) {
			HelpMask mask = new HelpMask(this);
			if (LangTools.isZh()) {
				mask.show(R.layout.lex_help_ex, false);
			}
			mask.setOnCloseClicked(new OnCloseListener() {
				@Override
				public void onCloseClicked() {
					mParams.setShowHelpEx(false);
				}
			});
		}
	}
}
