/*
 * An ImageView that shows a small bitmap and, when tapped, offers camera or gallery, plus edit and
 * delete once a usable bitmap is present. The chosen action runs through the host activity, so
 * init must be called before the first tap, and the host must forward its onActivityResult here.
 * Every incoming image passes through setBitmap, which recycles the previous bitmap and scales the
 * new one to fit mMaxSize. Edit writes the current bitmap to the temp path and opens
 * ImgEditActivity, which crops or deletes that file in place before this view decodes it again.
 */
package com.ixleria.tools.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixleria.tools.R;

import java.io.File;
import java.io.IOException;

public class ImgEditView extends ImageView {

	private Bitmap mBmp = null;

	/**
	 * Set to true by any accepted change, including delete; nothing shown here resets it.
	 */
	private boolean mImgEdit = false;

	private boolean mDebug = false;

	/**
	 * Limit in pixels for the longer side; stays 128 until init changes it.
	 */
	private int mMaxSize = 128;
	private String mTmpImgPath = null;
	private Activity mActivity = null;

	private static final String TAG = "CEditActivity";

	/**
	 * Request codes the host activity must pass through unchanged to onActivityResult.
	 */
	protected static final int REQUEST_CAMERA = 1000;
	protected static final int REQUEST_LOAD = 1001;
	private static final int REQUEST_RESIZE = 1002;

	public ImgEditView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImgDlg();
			}

		});
	}

	public void init(Activity activity, String tmpImgPath, int maxSize) {
		mActivity = activity;
		mTmpImgPath = tmpImgPath;
		mMaxSize = maxSize;
	}

	private void showImgDlg() {
		DialogBuilder build = new DialogBuilder(getContext());

		CharSequence[] items = null;
		// The list order must match the which indices handled below; edit and delete appear only
		// when a live bitmap exists.
		if (mBmp != null && mBmp.isRecycled() == false) {
			items = new CharSequence[] {
					getContext().getString(R.string.ltools_camera),
					getContext().getString(R.string.ltools_load),
					getContext().getString(R.string.ltools_edit),
					getContext().getString(R.string.ltools_delete) };
		} else {
			items = new CharSequence[] {
					getContext().getString(R.string.ltools_camera),
					getContext().getString(R.string.ltools_load) };
		}

		build.setItems(items, DialogBuilder.LIST_TYPE_NORMAL, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// items: 0 camera, 1 load, 2 edit, 3 delete
						if (which == 0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra("camerasensortype", 1);
							intent.putExtra("needuri", true);

							// The camera writes the full image to the temp file, and
							// REQUEST_CAMERA later decodes it from there rather than from the
							// returned intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(mTmpImgPath)));

							mActivity.startActivityForResult(intent,
									REQUEST_CAMERA);
						} else if (which == 1) {
							String IMAGE_TYPE = "image/*";
							Intent getAlbum = new Intent(
									Intent.ACTION_GET_CONTENT);
							getAlbum.setType(IMAGE_TYPE);

							mActivity.startActivityForResult(getAlbum,
									REQUEST_LOAD);
						} else if (which == 2) {
							doEditImg();
						} else if (which == 3) {
							mImgEdit = true;
							// Passing null recycles the current bitmap and shows the add
							// placeholder.
							setBitmap(null);
						}

					}
				});

		build.show();
	}

	/**
	 * Recycling means a bitmap obtained earlier through getBitmap becomes unusable once a new one
	 * is set.
	 */
	private void clearBmp() {
		if (mBmp != null && mBmp.isRecycled() == false) {
			mBmp.recycle();
		}
		mBmp = null;
		System.gc();
	}

	public void setBitmap(Bitmap bmp) {
		clearBmp();
		
		// Bitmaps within the limit are kept as they are; larger ones are scaled to fit a mMaxSize
		// square with aspect kept, e.g. 512x256 with limit 128 gives scale 0.25 and 128x64. The -1
		// argument means no cap on the scale.
		if (bmp == null || (bmp.getWidth() <= mMaxSize && bmp.getHeight() <= mMaxSize)) {
			mBmp = bmp;
		} else {
			mBmp = ImgTools.resizeBitmap(bmp, mMaxSize, mMaxSize, -1);
			
			System.gc();
		}
		
		if (mDebug) {
			Log.i(TAG, "now bitmap " + mBmp.getWidth() + ", " + mBmp.getHeight());
		}
		
		// With no bitmap, the placeholder drawable is centered unscaled instead of fitted.
		if (mBmp == null) {
			setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.ltools_add));
			setScaleType(ScaleType.CENTER);
		} else {
			setImageBitmap(mBmp);
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	private void doEditImg() {
		Intent intent = new Intent();
        intent.setClass(mActivity, ImgEditActivity.class);
        
        Bundle bundle = new Bundle();
        // The current bitmap is already within mMaxSize, so this normally just writes it to the
        // temp path that ImgEditActivity will open.
        ImgTools.saveBitmap(mTmpImgPath, mBmp, mMaxSize);
        bundle.putBoolean("square", true);
        bundle.putString("bmp", mTmpImgPath);
        intent.putExtras(bundle);

		mActivity.startActivityForResult(intent, REQUEST_RESIZE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Any non-OK result, including cancel from ImgEditActivity, leaves the current bitmap and
		// edit flag untouched.
		if (resultCode != Activity.RESULT_OK) {
			if (mDebug) {
				Log.e(TAG, "ActivityResult resultCode error");
			}
			return;
		}

		if (requestCode == REQUEST_CAMERA) {
			try {
				mImgEdit = true;
				// decodeFile returns null when the file can't be decoded, which clears the view to
				// the placeholder.
				setBitmap(BitmapFactory.decodeFile(mTmpImgPath));
			} catch (Exception exception) {
				Log.e(TAG, "get data failed");
			}
		} else if (requestCode == REQUEST_LOAD) {
			try {
				ContentResolver resolver = getContext().getContentResolver();
				// A missing intent or URI here is not caught by the IOException handler.
				Uri originalUri = intent.getData();

				mImgEdit = true;
				setBitmap(MediaStore.Images.Media.getBitmap(resolver,
						originalUri));
			} catch (IOException ioexception) {
				Log.e(TAG, ioexception.toString());
			}
		} else if (requestCode == REQUEST_RESIZE) {
			mImgEdit = true;
			// Re-reads the file ImgEditActivity overwrote; if it was deleted there, decoding
			// yields null and the placeholder shows.
			setBitmap(BitmapFactory.decodeFile(mTmpImgPath));
		}
	}
	
	public boolean isEdit() {
		return mImgEdit;
	}
	
	public Bitmap getBitmap() {
		return mBmp;
	}
}
