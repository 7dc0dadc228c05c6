/*
 * Static bitmap helpers: fit-scaling and placing a bitmap's matrix inside a view, center-cropping
 * an image file into an ImageView, scaling or cropping bitmaps, writing them to a file, and
 * rotating them. calcMatrix combines a scale, usually from calcFixScale, with adjustMatrix to
 * produce a centered display matrix. The saveBitmap overloads all end in the (path, bitmap, enc)
 * version; the maxSize ones downscale first.
 */
package com.ixleria.tools.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImgTools {
	
	public static final String ENC_IMG = " . . ";

	private static final String TAG = "ImgTools";
	private static boolean mDebug = false;

	/**
	 * Clamps the requested offset so the scaled bitmap's left and top edges stay between view size
	 * minus scaled size and 0, then centers any axis on which the bitmap is smaller than the view.
	 * Indices 0, 2, 4 and 5 of the matrix values are scaleX, translateX, scaleY and translateY.
	 * Because the max check runs after the min check, a narrow bitmap ends at translate 0 before
	 * centering: in a 400 px view with a 200 px wide bitmap at translate 0, the offset becomes
	 * 200, then 0, and basex 100 gives a final shift of 100.
	 */
	public static void adjustMatrix(Bitmap bitmap, Matrix matrix, float offsetX, float offsetY, int viewWidth, int viewHeight) {
		float[] valueOfMatrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		if (bitmap == null || matrix == null) {
			return;
		}
		
		matrix.getValues(valueOfMatrix);

		if (mDebug) {
			Log.i(TAG, "now adjustMatrix, scaleX is " + valueOfMatrix[0]); //scaleX 0
		}

		float minBoundaryX = viewWidth - valueOfMatrix[0] * bitmap.getWidth(); //matrix.postScale后宽度减小minBoundaryX偏差
		float maxBoundaryX = 0;

		float minBoundaryY = viewHeight - valueOfMatrix[4] * bitmap.getHeight();
		float maxBoundaryY = 0;

		if (valueOfMatrix[2] + offsetX < minBoundaryX) {
			offsetX = minBoundaryX - valueOfMatrix[2]; //调整图片边框不超出bitmap边框，如果移动超出，将它移回去
		}

		if (valueOfMatrix[5] + offsetY < minBoundaryY) {
			offsetY = minBoundaryY - valueOfMatrix[5];
		}

		if (valueOfMatrix[2] + offsetX > maxBoundaryX) {
			offsetX = maxBoundaryX - valueOfMatrix[2];
		}

		if (valueOfMatrix[5] + offsetY > maxBoundaryY) {
			offsetY = maxBoundaryY - valueOfMatrix[5];
		}

		int showw = (int) (valueOfMatrix[0] * bitmap.getWidth());
		int showh = (int) (valueOfMatrix[4] * bitmap.getHeight());
		
		int basex = 0;
		int basey = 0;
		if (showw < viewWidth) {
			basex = (viewWidth- showw)/2; 
		}
		if (showh < viewHeight) {
			basey = (viewHeight - showh)/2; 
		}
		
		matrix.postTranslate(basex + offsetX, basey + offsetY);
	}

	/**
	 * Takes the smaller of the two ratios so the whole bitmap fits; e.g. 800x400 in a 400x400 view
	 * gives 0.5. Returns 0 for a null or empty bitmap.
	 */
	public static float calcFixScale(Bitmap bitmap, int viewWidth, int viewHeight) {
		float scale = 0;
		
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			float scaleW = viewWidth / ((float) bitmap.getWidth());
			float scaleH = viewHeight / ((float) bitmap.getHeight());

			scale = scaleW > scaleH ? scaleH : scaleW;
		}
		
		return scale;
	}

	/**
	 * With a scale of 0.5 for an 800x400 bitmap in a 400x400 view, the result is 400x200 shifted
	 * down by 100 to center it.
	 */
	public static Matrix calcMatrix(float scale, Bitmap bitmap, int viewWidth, int viewHeight) {

		Matrix matrix = new Matrix();

		matrix.postScale(scale, scale, 0, 0);

		adjustMatrix(bitmap, matrix, 0, 0, viewWidth, viewHeight);
		
		return matrix;
	}

	public static boolean drawRectBmp(Context cxt, ImageView imgView, String imgPath, Paint paint, int width, int height) {

		// Returns false without touching the view for missing arguments or a file that doesn't
		// decode; otherwise a new bitmap of exactly width x height is set.
		if (imgView == null || imgPath == null || width == 0 || height == 0) {
			return false;
		}

		//从手机读取图像
		Bitmap oldBmp = BitmapFactory.decodeFile(imgPath);
		if (oldBmp == null || oldBmp.getWidth() == 0 || oldBmp.getHeight() == 0) {
			return false;
		}

		Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newbmp);

		float widthRate = ((float) oldBmp.getWidth()) / ((float) width);
		float heightRate = ((float) oldBmp.getHeight()) / ((float) height);

		int canvaswidthoffset = 0;
		int canvasheightoffset = 0;

		// The axis with the smaller source/target ratio is kept whole and the other is trimmed
		// equally on both sides. For 1000x800 into 100x50, widthRate 10 and heightRate 16 give 150 px
		// trimmed top and bottom.
		if (widthRate < heightRate) {
			canvasheightoffset = (int) ((oldBmp.getHeight() - height * widthRate) / 2);
		} else {
			canvaswidthoffset = (int) ((oldBmp.getWidth() - width * heightRate) / 2);
		}

		canvas.drawBitmap(oldBmp, new Rect(canvaswidthoffset, canvasheightoffset, oldBmp.getWidth() - canvaswidthoffset, oldBmp.getHeight()
				- canvasheightoffset), new Rect(0, 0, width, height), paint);

		// The decoded source is recycled once it has been drawn; only the new bitmap remains
		// referenced.
		oldBmp.recycle();
		System.gc();

		imgView.setImageBitmap(newbmp);

		return true;
	}

	/**
	 * Fits within width x height keeping aspect ratio, and maxScale caps the scale unless it is
	 * -1; e.g. 300x100 into 128x128 uses 0.427 and yields about 128x43. A null bitmap or a zero
	 * size returns the input unchanged.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, int maxScale) {
		if (bitmap == null || height == 0 || width == 0) {
			return bitmap;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		if (w == 0 || h == 0) {
		    return bitmap;
		}
		
		float scaleWidth = (float) width / w;
        float scaleHeight = (float) height / h;

		Matrix matrix = new Matrix();

        float scale = 0;
        if (scaleWidth > scaleHeight) {
        	scale = scaleHeight;
        } else {
        	scale = scaleWidth;
        }
        
        if (maxScale != -1 && scale > maxScale) {
        	scale = maxScale;
        }
		matrix.postScale(scale, scale);

		if (mDebug) {
			Log.d(TAG, "scale is " + scale);
		}
		
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

		return bitmap;
	}
	
	/**
	 * Crops by fractions of the bitmap size, truncating to whole pixels: x 0.25 on a 400 px wide
	 * bitmap starts at 100. The rectangle must lie inside the bitmap or Bitmap.createBitmap throws
	 * IllegalArgumentException.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, float x, float y, float width, float height) {
		if (bitmap == null || height == 0 || width == 0) {
			return bitmap;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		if (w == 0 || h == 0) {
		    return bitmap;
		}

		bitmap = Bitmap.createBitmap(bitmap, (int)(w * x), (int)(h * y), (int)(w * width), (int)(h * height));

		return bitmap;
	}
	
	public static void saveBitmap(String filePath, Bitmap bmp, int maxSize) {
		saveBitmap(filePath, bmp, maxSize, false);
	}
	
	public static void saveBitmap(String filePath, Bitmap bmp, int maxSize, boolean enc) {
		if (filePath == null || bmp == null) {
			return;
		}
		
		// Only downscales when a side exceeds maxSize; smaller bitmaps are written as they are.
		if (bmp.getWidth() > maxSize || bmp.getHeight() > maxSize) {
			bmp = ImgTools.resizeBitmap(bmp, maxSize, maxSize, -1);
		}
		
		saveBitmap(filePath, bmp, enc);
	}

	public static void saveBitmap(String filePath, Bitmap bmp) {
		saveBitmap(filePath, bmp, false);
	}
	
	public static void saveBitmap(String filePath, Bitmap bmp, boolean enc) {
		if (filePath == null || bmp == null) {
			return;
		}

		try {
			File file = new File(filePath);
			OutputStream stream = new FileOutputStream(file);
			// With enc, the ENC_IMG bytes come first in the file, ahead of the compressed image.
			if (enc) {
				stream.write(ENC_IMG.getBytes());
			}
			
			if (bmp != null) {
				// The extension check is case-sensitive, so ".JPG" produces PNG; JPEG uses quality
				// 75, and PNG ignores the quality value.
				if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				} else {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}
			}
			
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			// Errors are only logged, so callers get no sign that the file was not written.
			Log.w(TAG, e);
		}

		if (mDebug) {
			Log.d(TAG, "save bitmap " + filePath + ", w " + bmp.getWidth() + ", h " + bmp.getHeight());
		}
	}
	
	/**
	 * Rotate the given bitmap.
	 * @param bitmap to be rotated.
	 * @param rotateOri degrees to rotate by.
	 * @return the rotated bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotateOri) {
		// Rotation is about the center, so 90 or 270 swaps width and height. When a new bitmap is
		// made, the input is recycled and must not be used again. A rotation of 0, a null bitmap
		// or an OutOfMemoryError returns the input as it is.
		if (rotateOri != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotateOri, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
			try {
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (bitmap != rotatedBitmap) {
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
		}

		return bitmap;
	}
}
