/*
 * Draws a row or column of page-indicator dots from two bitmaps, using the selected bitmap at
 * currentIndex and the plain one everywhere else. Measuring and drawing share one geometry.
 * getPointSize gives the length of maxCount dots plus the gaps between them. getPointMargin adds
 * one dot's cross-axis size as extra length, and doDrawPoint uses half of that as the leading
 * offset. Only setCurrentIndex redraws, so callers set the bitmaps, count, orientation and padding
 * before layout.
 */
package com.jalrovan.rvetb.activity.guide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面下方的小点点
 */
public class PagerPointView extends View {

	public final static int POSITION_VERTICAL = 0;
	public final static int POSITION_HORIZONTAL = 1;

	/**
	 * Defaults to POSITION_VERTICAL; doDrawPoint treats any value other than POSITION_HORIZONTAL
	 * as vertical.
	 */
	private int position = 0;

	private Bitmap pointBitmap;
	private Bitmap selectPointBitmap;

	private int currentIndex = 0;
	private int maxCount = 0;
	private int pointPadding = 0;
	/**
	 * Holds the canvas passed to onDraw so doDrawPoint can draw on it during that same call.
	 */
	private Canvas canvas;

	public PagerPointView(Context context) {
		super(context);
		initView();
	}

	public PagerPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PagerPointView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;
		doDrawPoint();
	}

	private void doDrawPoint() {
		// Without the plain bitmap nothing is drawn, even if a selected bitmap is set.
		if (pointBitmap != null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			float x;
			float y;
			int margin = getPointMargin();
			for (int i = 0; i < maxCount; i++) {
				if (position == POSITION_HORIZONTAL) {
					// Example with 10 px dots, padding 8 and horizontal layout: the margin is 10,
					// so dot i sits at x = i*18 + 5, giving 5, 23 and 41, while y centers it in
					// the view's height.
					y = (getHeight() - pointBitmap.getHeight()) / 2.0f;
					x = i * (pointBitmap.getWidth() + pointPadding) + margin / 2.0f;
				} else {
					x = (getWidth() - pointBitmap.getWidth()) / 2.0f;
					y = i * (pointBitmap.getHeight() + pointPadding) + margin / 2.0f;
				}

				// If selectPointBitmap is null, the current slot is left empty rather than drawn
				// with the plain bitmap.
				if (currentIndex == i) {
					if (selectPointBitmap != null) {
						canvas.drawBitmap(selectPointBitmap, x, y, mPaint);
					}
				} else {
					canvas.drawBitmap(pointBitmap, x, y, mPaint);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int intrinsicWidth = measureSpecWidht(widthMeasureSpec);
		int intrinsicHeight = measureSpecHeight(heightMeasureSpec);

		setMeasuredDimension(intrinsicWidth, intrinsicHeight);
	}

	private int measureSpecWidht(int widthMeasureSpec) {
		int intrinsicWidth = 0;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		// EXACTLY takes the parent's size. Otherwise the content size is used, capped by the
		// parent's size under AT_MOST and left as is under UNSPECIFIED.
		if (widthSpecMode == MeasureSpec.EXACTLY) {
			intrinsicWidth = widthSize;
		} else {
			if (position == POSITION_HORIZONTAL) {
				// Adds the horizontal padding and the margin to the dot run, so 3 dots of 10 px
				// with padding 8 give 46 + 10 = 56 px.
				intrinsicWidth = getPointSize() + getPaddingLeft() + getPaddingRight() + getPointMargin();
			} else {
				// A vertical strip is one dot wide plus the horizontal padding, or just the
				// padding when no bitmap is set.
				intrinsicWidth = pointBitmap == null ? (getPaddingLeft() + getPaddingRight()) :
						pointBitmap.getWidth() + getPaddingLeft() + getPaddingRight();
			}

			if (widthSpecMode == MeasureSpec.AT_MOST) {
				intrinsicWidth = Math.min(intrinsicWidth, widthSize);
			}
		}
		return intrinsicWidth;
	}

	public int measureSpecHeight(int heightMeasureSpec) {
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int intrinsicHeight = 0;
		if (heightSpecMode == MeasureSpec.EXACTLY) {
			intrinsicHeight = heightSpecSize;
		} else {
			if (position == POSITION_VERTICAL) {
				// Mirrors the width rule along the vertical axis.
				intrinsicHeight = getPointSize() + getPaddingTop() + getPaddingBottom() + getPointMargin();
			} else {
				intrinsicHeight = pointBitmap == null ? (getPaddingTop() + getPaddingBottom()) :
						pointBitmap.getHeight() + getPaddingTop() + getPaddingBottom();
			}
			if (heightSpecMode == MeasureSpec.AT_MOST) {
				intrinsicHeight = Math.min(intrinsicHeight, heightSpecSize);
			}
		}
		return intrinsicHeight;
	}

	/**
	 * 所有点的大小
	 */
	private int getPointSize() {
		if (pointBitmap == null) {
			return 0;
		}
		// Dot lengths along the layout axis plus one gap per neighbouring pair; 3 dots of 10 px
		// with padding 8 give 30 + 16 = 46.
		return maxCount * (position == POSITION_HORIZONTAL ? pointBitmap.getWidth() : pointBitmap.getHeight())
				+ (maxCount - 1) * pointPadding;
	}

	/**
	 * 在css里边应该叫边距 暂时使用Margin吧
	 */
	private int getPointMargin() {
		if (pointBitmap == null) {
			return 0;
		}
		// The cross-axis size of one dot serves as slack along the layout axis. Half of it comes
		// before the first dot and half after the last.
		return position == POSITION_HORIZONTAL ? pointBitmap.getHeight() :
				pointBitmap.getWidth();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		// Only this setter invalidates, so an index change redraws at once.
		invalidate();
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		// This setter and the other plain setters neither invalidate nor request layout; their
		// values take effect at the next measure and draw.
		this.maxCount = maxCount;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPointPadding() {
		return pointPadding;
	}

	public void setPointPadding(int pointPadding) {
		this.pointPadding = pointPadding;
	}

	public Bitmap getPointBitmap() {
		return pointBitmap;
	}

	public void setPointBitmap(Bitmap pointBitmap) {
		this.pointBitmap = pointBitmap;
	}

	public void setPointBitmap(Resources res, int id) {
		// decodeResource returns null when the resource cannot be decoded, and in that case the
		// view draws nothing.
		this.setPointBitmap(BitmapFactory.decodeResource(res, id));
	}

	public Bitmap getSelectPointBitmap() {
		return selectPointBitmap;
	}

	public void setSelectPointBitmap(Bitmap selectPointBitmap) {
		this.selectPointBitmap = selectPointBitmap;
	}

	public void setSelectPointBitmap(Resources res, int id) {
		this.setSelectPointBitmap(BitmapFactory.decodeResource(res, id));
	}

}
