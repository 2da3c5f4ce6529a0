/*
 * An ImageView that lays out as a square whose side is the height it would otherwise measure.
 */
package com.valrovo.flapix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width is replaced by the measured height, so the side follows the height
        // constraint, not the width.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    }

}
