/*
 * Fills a pill shape: two circles whose radius is half the height sit at each end, joined by a
 * rectangle. setBounds builds this as a Path and draw fills it with one anti-aliased Paint, so
 * nothing is drawn until bounds are set. getPadding reports the radius on the left and right so
 * content stays clear of the rounded ends.
 */
package com.jalrovan.rvetb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class CircularRoundDrawable extends Drawable {
	
	
	private Paint mPaint = new Paint();
	private Rect mPadding;
	private Path mPath;
	private int bgColor;
	
	public CircularRoundDrawable(int color) {
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		setBgColor(color);
	}
	
	public CircularRoundDrawable(Context mContext , int colorId) {
		this(mContext.getResources().getColor(colorId));
	}
	
	public void setBgColor(int color) {
		bgColor = color;
		mPaint.setColor(bgColor);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(mPath != null ){
			canvas.drawPath(mPath, mPaint);
			Log.e("", "draw ....");
		}   
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The path is built from width and height only, so it starts at the canvas origin, not at
		// left and top.
		Rect r = new Rect(left, top, right, bottom);

		float circleCenterX = r.height() / 2f;
        float circleCenterY = circleCenterX;
        float circleR = circleCenterX;
        if(circleCenterX == 0){
        	mPath = null;
        	mPadding = null;
        }
        mPadding = new Rect((int)circleR,0, (int)circleR,0);
        mPath = new Path();
        mPath.addCircle(circleCenterX, circleCenterY, circleR, Path.Direction.CCW);
    	// Example: bounds 0,0,200,60 give radius 30, circles centered at (30,30) and (170,30), a
    	// rectangle from x 30 to 170 over the full height, and padding of 30 on the left and
    	// right.
    	mPath.addCircle(r.width() - circleR, circleCenterY, circleR, Path.Direction.CCW);
    	mPath.addRect(circleR, 0, r.width() - circleR, r.height(), Path.Direction.CCW);
    	
		invalidateSelf();
		Log.e("", "setBounds ....");
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Full alpha (255) reports OPAQUE; any lower alpha reports TRANSLUCENT.
		return (mPaint == null || mPaint.getAlpha() >= 255) ? 
				PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean getPadding(Rect padding) {
		Log.e("", "getPadding ....");
		Rect scaledPadding = mPadding;
		if(scaledPadding != null){
			// Replaces the padding passed in, which callers may reuse.
			padding.set(scaledPadding);
		}else{
			padding.setEmpty();
		}
	    // True when any side is nonzero.
	    return (padding.left|padding.top|padding.right|padding.bottom)!=0;
	}
}
