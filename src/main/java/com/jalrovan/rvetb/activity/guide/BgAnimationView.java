/*
 * Draws one bitmap shifted left by a horizontal offset, producing a panning background.
 * setImageResources decodes the drawable once. setMoveX stores the offset and requests a redraw,
 * and onDraw applies it as a negative translation. Nothing is drawn until a bitmap is set, and
 * getBitmapWidth reports 0 in that case.
 */
package com.jalrovan.rvetb.activity.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BgAnimationView extends View {
	Matrix matrix = new Matrix();
	private Paint mPaint;
	private float moveX;
	private Bitmap bitmap;

	public BgAnimationView(Context context) {
		super(context);
		initView();
	}

	public BgAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BgAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		mPaint = new Paint();
	}

	public void setImageResources(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			// A moveX of 120 shifts the image 120 px left, so the image column at x=120 lands on
			// the view's left edge.
			matrix.setTranslate(-moveX, 0);
			canvas.drawBitmap(bitmap, matrix, mPaint);
		}
	}

	public void setMoveX(float moveX) {
		this.moveX = moveX;
		// postInvalidate may be called from any thread, so the offset can be driven from outside
		// the UI thread.
		postInvalidate();
	}

	public int getBitmapWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}
}
