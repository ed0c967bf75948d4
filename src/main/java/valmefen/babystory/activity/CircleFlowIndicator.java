/*
 * Draws one dot per view of a ViewFlow, centred within the padded width. The dot at
 * currentPosition is filled, and the others are drawn as 1dp outlines. setViewFlow supplies the
 * source whose getViewsCount sets the dot count, and onScrolled and onSwitched move the position
 * and redraw. With no ViewFlow the count is zero, so nothing is drawn and only padding and dot
 * height are measured.
 */
package valmefen.babystory.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewFlow的圆点指示器：每个循环视图一个圆点，当前的实心显示
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private float radius;
	private float spacing;
	private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow viewFlow;
	private int currentPosition = 0;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Radius is 4dp and the gap between dots is one diameter; e.g. at density 2 these are 8px
		// and 16px.
		radius = 4 * density;
		spacing = 2 * radius;
		mPaintActive.setStyle(Paint.Style.FILL);
		mPaintActive.setColor(0xFFFFFFFF);
		mPaintInactive.setStyle(Paint.Style.STROKE);
		mPaintInactive.setStrokeWidth(density);
		mPaintInactive.setColor(0xFFFFFFFF);
	}

	/**
	 * 当前实心圆点的位置
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

	private int getCount() {
		return viewFlow == null ? 0 : viewFlow.getViewsCount();
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		if (viewFlow != null && viewFlow.getWidth() > 0) {
			// The scroll offset divided by the page width gives the page, truncated; e.g. width
			// 480 and offset 1000 give position 2.
			currentPosition = h / viewFlow.getWidth();
			invalidate();
		}
	}

	@Override
	public void onSwitched(View view, int position) {
		currentPosition = position;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		// Row width is count diameters plus count-1 gaps; e.g. 3 dots at radius 8 and spacing 16
		// give 48 + 32 = 80px.
		float dotsWidth = count * 2 * radius + (count - 1) * spacing;
		// left is the first dot's centre: padding, then half the leftover width, then one radius
		// because drawCircle takes centres; e.g. width 200 with no padding gives (200 - 80) / 2 +
		// 8 = 68.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2 + radius;
		float top = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			// Centres step one diameter plus one gap; with the numbers above: 68, 100, 132.
			float x = left + i * (2 * radius + spacing);
			canvas.drawCircle(x, top, radius, i == currentPosition ? mPaintActive : mPaintInactive);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// The wanted size is padding plus dots and gaps, plus 1px for the fraction the int cast
		// drops. Math.max keeps zero views from subtracting a gap, and resolveSize then fits the
		// size to the parent's spec.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(count - 1, 0) * spacing + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
