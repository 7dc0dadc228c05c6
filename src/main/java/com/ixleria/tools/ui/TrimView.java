/*
 * Keeps the crop frame in bitmap pixels, so it survives layout changes. Each draw and each touch
 * rebuild the fit matrix from the current view size: drawing goes through the matrix, and touches
 * map back through its inverse. ACTION_DOWN decides what the gesture grabs, either nearby edges or
 * the inside of the frame. ACTION_MOVE then drags those edges or offsets the frame, always clamped
 * to the bitmap. setBitmap, setForceSquare and rotate all reset the frame.
 */
package com.ixleria.tools.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop view of ImgEditActivity: draws the bitmap fitted to the view with a crop frame, whose
 * edges follow the finger; a drag inside the frame moves it. The frame's edges are read as
 * fractions 0 to 1 of the bitmap.
 */
public class TrimView extends View {

	private static final int EDGE_TOUCH_DP = 24;
	private static final int MIN_FRAME_DP = 32;
	private static final int SHADE_COLOR = 0x99000000;
	private static final int FRAME_COLOR = 0xFF33B5E5;

	private Bitmap mBmp = null;
	private boolean mForceSquare = false;
	/** The crop frame in bitmap pixels. */
	private RectF mFrame = new RectF();
	/**
	 * Set by fitMatrix as view pixels per bitmap pixel. Touch sizes in dp are divided by it to get
	 * bitmap pixels, so it holds a usable value only after a draw or a touch has run fitMatrix.
	 */
	private float mScale = 0;
	private Paint mPaint = new Paint();
	private boolean mDragLeft, mDragTop, mDragRight, mDragBottom, mMove;
	private float mLastX, mLastY;

	public TrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(String path) {
		mBmp = BitmapFactory.decodeFile(path);
		reset();
	}

	public void setForceSquare(boolean forceSquare) {
		mForceSquare = forceSquare;
		reset();
	}

	/**
	 * The frame covers the whole bitmap, or its centred largest square when square is forced.
	 */
	public void reset() {
		if (mBmp != null) {
			float w = mBmp.getWidth();
			float h = mBmp.getHeight();
			float side = Math.min(w, h);
			if (mForceSquare) {
				// Example: a 400 by 300 bitmap gives side 300 and a frame from (50, 0) to (350,
				// 300).
				mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
			} else {
				mFrame.set(0, 0, w, h);
			}
		}
		invalidate();
	}

	public void rotate(int degrees) {
		mBmp = ImgTools.rotateBitmap(mBmp, degrees);
		reset();
	}

	public Bitmap getBitmap() {
		return mBmp;
	}

	public float getPercentLeft() {
		return mBmp == null ? 0 : mFrame.left / mBmp.getWidth();
	}

	public float getPercentTop() {
		return mBmp == null ? 0 : mFrame.top / mBmp.getHeight();
	}

	public float getPercentRight() {
		return mBmp == null ? 0 : mFrame.right / mBmp.getWidth();
	}

	public float getPercentBottom() {
		return mBmp == null ? 0 : mFrame.bottom / mBmp.getHeight();
	}

	/** Maps bitmap pixels to the view, fitting and centring the bitmap. */
	private Matrix fitMatrix(int viewWidth, int viewHeight) {
		mScale = ImgTools.calcFixScale(mBmp, viewWidth, viewHeight);
		return ImgTools.calcMatrix(mScale, mBmp, viewWidth, viewHeight);
	}

	private float dp(int value) {
		return value * getResources().getDisplayMetrics().density;
	}

	private static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBmp == null || mBmp.isRecycled()) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		Matrix matrix = fitMatrix(w, h);
		canvas.drawBitmap(mBmp, matrix, null);

		RectF r = new RectF(mFrame);
		matrix.mapRect(r);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(SHADE_COLOR);
		// Four rectangles shade everything outside the frame: full-width bands above and below it,
		// and side pieces between those bands.
		canvas.drawRect(0, 0, w, r.top, mPaint);
		canvas.drawRect(0, r.bottom, w, h, mPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mPaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dp(2));
		mPaint.setColor(FRAME_COLOR);
		canvas.drawRect(r, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBmp == null || getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		Matrix inverse = new Matrix();
		// The inverse brings the touch into bitmap pixels, so all the frame math below is
		// independent of the view size.
		fitMatrix(getWidth(), getHeight()).invert(inverse);
		float[] p = { event.getX(), event.getY() };
		inverse.mapPoints(p);

		RectF f = mFrame;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Example: 24 dp at density 2 is 48 view pixels; with mScale 0.5 that becomes 96
			// bitmap pixels of grab tolerance.
			float tol = dp(EDGE_TOUCH_DP) / mScale;
			boolean inX = p[0] > f.left - tol && p[0] < f.right + tol;
			boolean inY = p[1] > f.top - tol && p[1] < f.bottom + tol;
			float dl = Math.abs(p[0] - f.left), dr = Math.abs(p[0] - f.right);
			float dt = Math.abs(p[1] - f.top), db = Math.abs(p[1] - f.bottom);
			// When the point is near both left and right, as on a narrow frame, the closer edge
			// wins and a tie goes to left; top and bottom work the same way. So at most one
			// horizontal and one vertical edge are grabbed.
			mDragLeft = inY && dl < tol && dl <= dr;
			mDragRight = inY && dr < tol && !mDragLeft;
			mDragTop = inX && dt < tol && dt <= db;
			mDragBottom = inX && db < tol && !mDragTop;
			// A move needs the point inside the frame with no edge grabbed.
			mMove = !(mDragLeft || mDragRight || mDragTop || mDragBottom) && f.contains(p[0], p[1]);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mMove) {
				float w = mBmp.getWidth(), h = mBmp.getHeight();
				// Each step is clamped to the room left on each side, which keeps the whole frame
				// inside the bitmap; e.g. a frame 10 pixels from the left edge can move left by at
				// most 10.
				f.offset(clamp(p[0] - mLastX, -f.left, w - f.right),
						clamp(p[1] - mLastY, -f.top, h - f.bottom));
			} else if (mDragLeft || mDragRight || mDragTop || mDragBottom) {
				dragEdges(p[0], p[1]);
			}
			invalidate();
		}
		// Stored on every event, including the down, so the first move is measured from the
		// touch-down point.
		mLastX = p[0];
		mLastY = p[1];
		return true;
	}

	/** Moves the grabbed edges to the point, in bitmap pixels. */
	private void dragEdges(float x, float y) {
		RectF f = mFrame;
		float w = mBmp.getWidth(), h = mBmp.getHeight();
		// The minimum frame size in bitmap pixels, never more than the bitmap's smaller side.
		float min = Math.min(dp(MIN_FRAME_DP) / mScale, Math.min(w, h));
		if (mForceSquare) {
			// The corner opposite the grabbed edges stays where it is.
			float ax = mDragLeft ? f.right : f.left;
			float ay = mDragTop ? f.bottom : f.top;
			// The side follows whichever grabbed axis is farther from the anchor corner; e.g.
			// dragging right and bottom to 80 and 50 pixels from the anchor gives a side of 80.
			float side = Math.max(mDragLeft || mDragRight ? Math.abs(x - ax) : 0,
					mDragTop || mDragBottom ? Math.abs(y - ay) : 0);
			// The side is then at least min and at most the room from the anchor to the bitmap
			// edge on the grabbed sides; e.g. with left grabbed and the anchor at x 100, the side
			// can be at most 100.
			side = Math.min(Math.max(side, min), Math.min(mDragLeft ? ax : w - ax, mDragTop ? ay : h - ay));
			f.set(mDragLeft ? ax - side : ax, mDragTop ? ay - side : ay,
					mDragLeft ? ax : ax + side, mDragTop ? ay : ay + side);
		} else {
			// Each edge stops at least min from its opposite edge and stays inside the bitmap.
			if (mDragLeft) f.left = clamp(x, 0, f.right - min);
			if (mDragRight) f.right = clamp(x, f.left + min, w);
			if (mDragTop) f.top = clamp(y, 0, f.bottom - min);
			if (mDragBottom) f.bottom = clamp(y, f.top + min, h);
		}
	}
}
