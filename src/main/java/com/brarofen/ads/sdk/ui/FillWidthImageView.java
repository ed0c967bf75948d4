/*
 * An ImageView that measures itself to its drawable's aspect ratio, scaled to fit inside the size
 * the parent offers.
 */
package com.brarofen.ads.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FillWidthImageView extends ImageView {

  public FillWidthImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable d = getDrawable();
    if (d == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      float intrinsicWidth = d.getIntrinsicWidth();
      float intrinsicHeight = d.getIntrinsicHeight();
      // Drawables without an intrinsic size use normal measuring, which also avoids dividing by
      // zero.
      if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // E.g. a 200x100 drawable offered 400x400 gets ratios 2 and 4, takes 2, and measures
        // 400x200.
        float widthMultiply = MeasureSpec.getSize(widthMeasureSpec) / intrinsicWidth;
        float heightMultiply = MeasureSpec.getSize(heightMeasureSpec) / intrinsicHeight;
        float multiply = Math.min(widthMultiply, heightMultiply);

        setMeasuredDimension((int) (intrinsicWidth * multiply), (int) (intrinsicHeight * multiply));
      }
    }
  }

}
