/*
 * Draws a row of count dots, one per page, filling the dot at currentPosition with the highlight
 * colour and the others with grey. Each dot sits in a square cell of 12 dp. A position outside 0
 * to count-1 highlights nothing.
 */
package jp.co.albelio.android.coupon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ページの位置を示す点（画像ごとに一つ、現在の点を強調）
 */
public class PagerIndicator extends View {

	/** 点の間隔（dp） */
	private static final float DOT_SPACING_DP = 12;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int count = 0;
	private int currentPosition = 0;

	public PagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int count) {
		this.count = count;
		// Width is spacing times count, so a new count needs a new measure and not just a redraw.
		requestLayout();
		invalidate();
	}

	public void setCurrentPosition(int position) {
		currentPosition = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2, spacing is 24 px, so five dots measure 120 by 24 px.
		int spacing = Math.round(DOT_SPACING_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(spacing * count, widthMeasureSpec), resolveSize(spacing, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float spacing = DOT_SPACING_DP * getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPosition ? Color.rgb(230, 81, 0) : Color.rgb(189, 189, 189));
			// At density 2, dot i is centred at 24i + 12 px with a radius of 8 px, leaving a 4 px
			// gap on each side of its cell.
			canvas.drawCircle(spacing * i + spacing / 2, getHeight() / 2f, spacing / 3, paint);
		}
	}
}
