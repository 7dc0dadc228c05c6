/*
 * A seek bar that shades the current repeat window behind its thumb. setRange stores the bounds in
 * progress units, and they appear on the next draw. -1 on either bound means no shading.
 */
package com.ixleria.repeat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class RepeatSeekBar extends SeekBar {
	private static final String TAG = "RepeatSeekBar";
	
	private int mStart = -1;
	private int mEnd = -1;
	private Paint mPaint = null;
	
	public RepeatSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setColor(getContext().getResources().getColor(R.color.lrepeat_mask_blue));
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	@Override
	@SuppressLint("NewApi")
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int max = getMax();
		// The corner radius and the vertical inset come from dimension resources.
		float r=getContext().getResources().getDimensionPixelSize(R.dimen.lrepeat_bar_rect_radius);
		float margin=getContext().getResources().getDimensionPixelSize(R.dimen.lrepeat_bar_padding);
		// The bounds scale from progress units to pixels. With max 60000 and width 600, a range of
		// 10000 to 17000 spans x 100 to 170.
		if (mStart != -1 && mEnd != -1 && mEnd > mStart && max > 0) {
			canvas.drawRoundRect(new RectF((float) mStart * getWidth() / max, 
					margin, 
					(float) mEnd * getWidth() / max, 
					getHeight() - margin), r, r, mPaint);
		}
        try
        {
            // The thumb is drawn again after the shading so the rectangle does not cover it.
            if (getThumb() != null)
            {
                canvas.save();
                // Translate the padding. For the x, we need to allow the
                // thumb to
                // draw
                // in its extra space
                canvas.translate(getPaddingLeft() - getThumbOffset(),
                        getPaddingTop());
                getThumb().draw(canvas);
                canvas.restore();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
}
