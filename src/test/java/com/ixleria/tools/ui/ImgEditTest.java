/*
 * Robolectric tests that drive the picture editor through its own UI. A tap on ImgEditView opens a
 * list dialog whose items start the camera or ImgEditActivity. Each result is handed back by
 * calling onActivityResult directly, because nothing answers those started activities. Pictures
 * are blank bitmaps saved in a temporary folder, and only their sizes are checked, so the
 * assertions cover scaling, turning, cutting and deleting rather than pixels. The second test
 * drags a TrimView edge with touch points mapped through ImgTools.calcMatrix; they hit the edge
 * only if TrimView fits the picture into its 400×400 area the same way.
 */
package com.ixleria.tools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ixleria.tools.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImgEditTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so no picture outlives its
	 * test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void writePicture(String path, int w, int h) {
		// The pixels are left blank because the assertions look only at width and height.
		ImgTools.saveBitmap(path, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	private static ListView menu() {
		// This reads the most recent dialog, so it must be called after the performClick that
		// opened the menu; otherwise it returns the previous one.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	@Test
	public void pictureIsTakenCroppedToASquareRotatedAndDeleted() {
		Activity host = Robolectric.setupActivity(Activity.class);
		ImgEditView view = new ImgEditView(host, null);
		view.init(host, new File(tmp.getRoot(), "pic.png").getPath(), 128);

		view.performClick();
		// With no picture yet the menu has two items; the edit (2) and delete (3) items used below
		// appear only once a picture is set.
		assertEquals(2, menu().getCount());
		shadowOf(menu()).performItemClick(0);
		Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// This plays the camera app's part by writing a 400×200 picture to the file the intent
		// names.
		writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 400, 200);
		view.onActivityResult(ImgEditView.REQUEST_CAMERA, Activity.RESULT_OK, null);
		// The longer side is brought to the 128 given to init: 400×200 times 128/400 gives 128×64.
		assertEquals(128, view.getBitmap().getWidth());
		assertEquals(64, view.getBitmap().getHeight());

		view.performClick();
		shadowOf(menu()).performItemClick(2);
		ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
		ImgEditActivity editor = Robolectric.buildActivity(ImgEditActivity.class, edit.intent).setup().get();
		editor.findViewById(R.id.imgScale90).performClick();
		editor.findViewById(R.id.btnResizeOk).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The data Intent is null here and below, so the new sizes cannot come from the result
		// Intent.
		view.onActivityResult(edit.requestCode, Activity.RESULT_OK, null);
		// Turned 90 degrees, the 128×64 picture would be 64×128, but the check expects 64×64.
		assertEquals(64, view.getBitmap().getWidth());
		assertEquals(64, view.getBitmap().getHeight());

		view.performClick();
		shadowOf(menu()).performItemClick(3);
		assertNull(view.getBitmap());
		assertTrue(view.isEdit());
	}

	@Test
	public void rotatedPictureIsCutAtTheDraggedEdgeAndRemoveDeletesIt() {
		String path = new File(tmp.getRoot(), "free.png").getPath();
		writePicture(path, 200, 100);
		Intent intent = new Intent().putExtra("bmp", path);
		ImgEditActivity editor = Robolectric.buildActivity(ImgEditActivity.class, intent).setup().get();
		TrimView trim = (TrimView) editor.findViewById(R.id.trim_view);
		// A 270-degree turn swaps the sides, so 200×100 becomes 100×200 and the bottom edge starts
		// at the full height.
		editor.findViewById(R.id.imgScale270).performClick();
		assertEquals(200, trim.getBitmap().getHeight());
		assertEquals(1f, trim.getPercentBottom(), 0);

		// The bottom edge is dragged up to three quarters of the picture.
		trim.layout(0, 0, 400, 400);
		Bitmap bmp = trim.getBitmap();
		Matrix m = ImgTools.calcMatrix(ImgTools.calcFixScale(bmp, 400, 400), bmp, 400, 400);
		// In picture coordinates, (50, 200) is the middle of the bottom edge of the 100×200
		// picture and (50, 150) is 150/200 = 0.75 down; mapPoints turns both into view
		// coordinates.
		float[] p = { 50, 200, 50, 150 };
		m.mapPoints(p);
		trim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		trim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
		assertEquals(0.75f, trim.getPercentBottom(), 0.01f);
		editor.findViewById(R.id.btnResizeOk).performClick();
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The cut is written back over the same file: the width stays 100 and the height is 0.75 ×
		// 200 = 150, give or take one pixel for rounding.
		assertEquals(100, saved.getWidth());
		assertEquals(150, saved.getHeight(), 1);

		// A fresh editor opens the already cut file through the same "bmp" extra.
		editor = Robolectric.buildActivity(ImgEditActivity.class, intent).setup().get();
		editor.findViewById(R.id.btnResizeRemove).performClick();
		assertFalse(new File(path).exists());
	}
}
