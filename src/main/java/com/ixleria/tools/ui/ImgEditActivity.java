/*
 * Edits the image file whose path arrives in the "bmp" extra: the file is loaded into the trim
 * view, the user can rotate or reset, and OK crops the view's bitmap to the chosen rectangle and
 * writes it back over the same path, while remove deletes that file. OK and remove both return
 * RESULT_OK with an empty intent, so the caller must re-read the file rather than result data.
 * Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.ixleria.tools.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixleria.tools.R;

import java.io.File;

public class ImgEditActivity extends Activity {

	private static final String TAG = "ImgEditActivity";
	private static final boolean mDebug = false;
	
	private TrimView mTrim = null;
	private String mPath = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ltools_activity_img_edit);
		
		mTrim = (TrimView) findViewById(R.id.trim_view);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	// mPath is also the output path for saveBitmap and the file removeBitmap deletes;
        	// without a "bmp" extra, OK writes nothing.
        	mPath = bundle.getString("bmp");
        	if (mPath != null) {
        		mTrim.setBitmap(mPath);
        	}
        	// getBoolean yields false when the "square" extra is absent.
        	boolean forceSquare = bundle.getBoolean("square");
        	mTrim.setForceSquare(forceSquare);
        }
		
		Button btnResize = (Button) findViewById(R.id.btnResizeResize);
		btnResize.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTrim.reset();
			}
			
		});
		
		Button btnOk = (Button) findViewById(R.id.btnResizeOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				//resize
				saveBitmap();
				
				// The result must be set before finish so the caller's onActivityResult sees
				// RESULT_OK; ImgEditView then decodes the overwritten file.
				setResult(RESULT_OK, intent);
				
				finish();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnResizeCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnRemove = (Button) findViewById(R.id.btnResizeRemove);
		btnRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				//remove
				removeBitmap();
				
				setResult(RESULT_OK, intent);
				
				finish();
			}
		});

		ImageButton imgScale270 = (ImageButton)findViewById (R.id.imgScale270);
		imgScale270.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mTrim.rotate(270);
		
			}
			
		});
		
		ImageButton imgScale90 = (ImageButton)findViewById (R.id.imgScale90);
		imgScale90.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mTrim.rotate(90);
			}
			
		});
	}
	
	private void saveBitmap() {
		if (mPath != null) {
			System.gc();
			
			Bitmap bmp = mTrim.getBitmap();
			if (bmp != null) {
				// The four trim values are used as fractions of the bitmap size, so left and right
				// should be in 0..1 with right not below left; e.g. left 0.1 and right 0.6 on a
				// 1000 px wide bitmap give a crop at x 100 that is 500 px wide.
				Bitmap newb = ImgTools.resizeBitmap(bmp, mTrim.getPercentLeft(), 
						mTrim.getPercentTop(), 
						mTrim.getPercentRight() - mTrim.getPercentLeft(), 
						mTrim.getPercentBottom() - mTrim.getPercentTop());
				// Written without a size limit; the path's extension picks JPEG or PNG.
				ImgTools.saveBitmap(mPath, newb);
				
		    	System.gc();
			}
		}
	}
	
	private void removeBitmap() {
		// Deleting the file makes the caller's later decode of this path return null, which
		// ImgEditView shows as its empty placeholder.
		File f = new File(mPath);
		if (f.exists()) {
			f.delete();
		}
	}
	
}
