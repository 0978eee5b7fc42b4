/*
 * A plain View that draws a bitmap set from code at its top-left corner, unscaled. Parts outside
 * the view's bounds are clipped, and the view draws nothing until setImage is given a bitmap.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScrollableImageView extends View {

	private Bitmap image;
	private Paint paint = new Paint();

	public ScrollableImageView(Context context) {
		this(context, null);
	}

	public ScrollableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollableImageView(Context context, AttributeSet attrs, int defStyler) {
		super(context, attrs, defStyler);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image != null) {
			canvas.drawBitmap(image, 0, 0, paint);
		}
	}

	public void setImage(Bitmap image) {
		this.image = image;
		// invalidate schedules onDraw, so the new bitmap appears on the next frame.
		invalidate();
	}

}
