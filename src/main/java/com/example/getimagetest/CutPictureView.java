package com.example.getimagetest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Shows a picture under a square crop frame that keeps cut_pricture_view_margin from the view's
 * edges. The picture is dragged with one finger and zoomed with two, and always covers the frame;
 * getCutBitmap returns the part of the picture inside the frame.
 */
public class CutPictureView extends View {

	/** Border types: a square frame, or a round one (the cut is the square around it). */
	public static final int BORDER_SQUARE = 1;
	public static final int BORDER_ROUND = 2;

	private static final int MAX_SIDE = 2048;

	private Bitmap mBitmap;
	private final Matrix mMatrix = new Matrix();
	private final RectF mFrame = new RectF();
	private int mTypeBorder = BORDER_SQUARE;
	private int mMargin;
	private boolean mPlaced;

	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;

	public CutPictureView(Context context) {
		this(context, null);
	}

	public CutPictureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CutPictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMargin = context.getResources().getDimensionPixelSize(R.dimen.cut_pricture_view_margin);
		mShadePaint.setColor(0x99000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
				keepFrameCovered();
				invalidate();
				return true;
			}
		});
	}

	public void setTypeBorder(int type) {
		mTypeBorder = type;
		invalidate();
	}

	/**
	 * Loads the picture at path. A file that is there but is no picture shows imagereadfailed and
	 * closes the screen; a null or missing path just leaves the view empty (the screen says so).
	 */
	public void setImageFile(String path) {
		Bitmap bitmap = null;
		if (path != null && new File(path).isFile()) {
			bitmap = ActivityCamera.decode(path, MAX_SIDE);
			if (bitmap == null) {
				Toast.makeText(getContext(), R.string.imagereadfailed, Toast.LENGTH_LONG).show();
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		}
		mBitmap = bitmap;
		mPlaced = false;
		invalidate();
	}

	/**
	 * The part of the picture inside the frame, scaled to width x height; null without a picture.
	 */
	public Bitmap getCutBitmap(int width, int height) {
		if (mBitmap == null) {
			return null;
		}
		place();
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.WHITE);
		Matrix m = new Matrix(mMatrix);
		m.postTranslate(-mFrame.left, -mFrame.top);
		m.postScale(width / mFrame.width(), height / mFrame.height());
		canvas.drawBitmap(mBitmap, m, mBitmapPaint);
		return out;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPlaced = false;
	}

	/**
	 * Sets the frame from the view's size (or from the picture's while the view has none yet) and
	 * fits the picture so that it just covers the frame, centred.
	 */
	private void place() {
		if (mPlaced || mBitmap == null) {
			return;
		}
		int w = getWidth(), h = getHeight();
		int margin = mMargin;
		if (w <= 0 || h <= 0) {
			w = mBitmap.getWidth();
			h = mBitmap.getHeight();
			margin = 0;
		}
		float side = Math.max(1, Math.min(w, h) - 2 * margin);
		mFrame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
		float scale = Math.max(side / mBitmap.getWidth(), side / mBitmap.getHeight());
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * scale / 2f,
				mFrame.centerY() - mBitmap.getHeight() * scale / 2f);
		mPlaced = getWidth() > 0 && getHeight() > 0;
	}

	/** Zooms back in and moves the picture so that it covers the whole frame. */
	private void keepFrameCovered() {
		RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(r);
		float min = Math.max(mFrame.width() / r.width(), mFrame.height() / r.height());
		if (min > 1f) {
			mMatrix.postScale(min, min, mFrame.centerX(), mFrame.centerY());
			r.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(r);
		}
		float dx = 0, dy = 0;
		if (r.left > mFrame.left) dx = mFrame.left - r.left;
		else if (r.right < mFrame.right) dx = mFrame.right - r.right;
		if (r.top > mFrame.top) dy = mFrame.top - r.top;
		else if (r.bottom < mFrame.bottom) dy = mFrame.bottom - r.bottom;
		mMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		place();
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepFrameCovered();
				invalidate();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Drag on from the finger that stays.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(stay);
			mLastY = event.getY(stay);
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		place();
		canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		// Shade outside the frame, then its border.
		Path shade = new Path();
		shade.setFillType(Path.FillType.EVEN_ODD);
		shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (mTypeBorder == BORDER_ROUND) {
			shade.addCircle(mFrame.centerX(), mFrame.centerY(), mFrame.width() / 2f, Path.Direction.CW);
			canvas.drawPath(shade, mShadePaint);
			canvas.drawCircle(mFrame.centerX(), mFrame.centerY(), mFrame.width() / 2f, mBorderPaint);
		} else {
			shade.addRect(mFrame, Path.Direction.CW);
			canvas.drawPath(shade, mShadePaint);
			canvas.drawRect(mFrame, mBorderPaint);
		}
	}
}
