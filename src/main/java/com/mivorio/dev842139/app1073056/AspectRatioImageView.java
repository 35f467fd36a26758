/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * XML attributes once into final fields: a match mode, an optional ancestor view id, and width and
 * height ratios. On each measure pass, onMeasure first optionally shrinks the available size to a
 * fraction of that ancestor's size. It then turns the drawable's proportions into EXACTLY specs
 * for ImageView.onMeasure.
 */
package com.mivorio.dev842139.app1073056;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 0x01 of matchMode; when it is set alone, height is derived from the available
     * width.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor size cap in onMeasure.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height used as a cap; both default to 1.0, and with
     * both at 1.0 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // bit 1: match width, bit 2: match height
        matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_matchMode, 0) & 0x01) == 0x01);
        // A matchMode of 3 sets both flags, which selects the fit-inside branch of onMeasure.
        matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_matchMode, 0) & 0x02) == 0x02);

        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycled after every value has been copied into fields; the TypedArray must not be read
        // after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Sizes exclude padding and are kept as doubles so the ratio math keeps fractions until
        // the final rounding.
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View parent = (getParent() instanceof View) ? (View) getParent() : null;
            // Walks up the ancestors until the id matches; reaching a parent that is not a View
            // ends the loop with no cap applied.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth, maxHeight;
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        // Example: width 400, widthRatio 0.5, padding 20 gives maxWidth 180.
                        if (layoutParams.width > 0) {
                            maxWidth = ((double) layoutParams.width * widthRatio) - paddingWidth;
                        } else {
                            maxWidth = ((double) parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        if (layoutParams.height > 0) {
                            maxHeight = ((double) layoutParams.height * heightRatio) - paddingHeight;
                        } else {
                            maxHeight = ((double) parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }
                        // The cap only shrinks the available size, and a non-positive maximum is
                        // ignored.
                        if ((maxWidth > 0) && (widthSize > maxWidth)) widthSize = maxWidth;
                        if ((maxHeight > 0) && (heightSize > maxHeight)) heightSize = maxHeight;
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                } else {
                    parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            // Fits the drawable inside both bounds with the smaller scale. Example: 300x300
            // available and a 200x100 drawable give ratios 1.5 and 3.0, so 1.5 yields 300x150
            // before padding is added back.
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // Math.abs keeps the ratio non-negative when padding exceeds the spec size.
                    double resizeRatio = Math.min(Math.abs(widthSize / drawableWidth), Math.abs(heightSize / drawableHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int scaledWidth = (int) ((drawableWidth * resizeRatio) + 0.5);
                    int scaledHeight = (int) ((drawableHeight * resizeRatio) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report non-positive values, so default
                    // measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Height follows width: with 300 available and a 200x100 drawable, height
                    // becomes 150; the width spec is passed on unchanged.
                    int scaledHeight = (int) ((widthSize * drawableHeight / drawableWidth) + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirrors the width case: with 150 available and a 200x100 drawable, width
                    // becomes 300.
                    int scaledWidth = (int) ((heightSize * drawableWidth / drawableHeight) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
