/*
 * ImageView that sizes itself during measurement to keep its drawable's aspect ratio. The
 * constructor reads a fix-to-ratio mask, an optional ancestor id and two ratios from XML
 * attributes. onMeasure starts from the spec sizes minus padding and may cap them by a fraction of
 * the named ancestor's size. It then recomputes one or both dimensions from the drawable's
 * intrinsic size and hands them to ImageView as EXACTLY specs.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int  parentViewId;
    /**
     * These fractions of the ancestor's size are used only as upper bounds and never enlarge the
     * view.
     */
    private final double widthRatio;
    private final double heightRatio;


    private final boolean fixWidthToRatio;
    private final boolean fixHeightToRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        // Attributes are resolved with defStyle as the default style attribute, so a theme style
        // can supply them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fixToRatio is a bit mask: bit 1 fixes width to the ratio, bit 2 fixes height; both set
        // means fit inside both bounds.
        fixWidthToRatio = (a.getInt(R.styleable.AspectRatioImageView_fixToRatio, 0) & 1) == 1;
        fixHeightToRatio = (a.getInt(R.styleable.AspectRatioImageView_fixToRatio, 0) & 2) == 2;

        // -1 means no ancestor constraint, and each ratio defaults to 1.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);


        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double boundWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double boundHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;


        // The ancestor search is skipped when no id is set, and also when both ratios are 1, even
        // if an id is set.
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {

            // Work our way up the parent hierarchy looking for a constraint.
            View parent = (View) getParent();

            while (parent != null) {

                // The walk stops at the first ancestor with a matching id; if none matches, the
                // bounds stay as the specs gave them.
                if (parent.getId() == parentViewId) {

                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();

                    if (null != parentParams) {

                        // A positive fixed layout size is used directly; otherwise the measured
                        // size is used. For example, a measured width of 400 with ratio 0.5 and
                        // padding 20 gives 180.
                        final double parentWidth = parentParams.width > 0
                                ? parentParams.width * widthRatio - horizontalPadding
                                : parent.getMeasuredWidth() * widthRatio - horizontalPadding;

                        final double parentHeight = parentParams.height > 0
                                ? parentParams.height * heightRatio - verticalPadding
                                : parent.getMeasuredHeight() * heightRatio - verticalPadding;

                        // A bound is only lowered, and only when the ancestor-derived value is
                        // positive.
                        boundHeight = (parentHeight > 0 && boundHeight > parentHeight) ? parentHeight : boundHeight;
                        boundWidth = (parentWidth > 0 && boundWidth > parentWidth) ? parentWidth : boundWidth;
                    }

                    break;
                }

                parent = (View) parent.getParent();
            }
        }


        final Drawable drawable = getDrawable();

        if (null != drawable) {

            // With both bits set, the image is scaled to fit inside both bounds. For bounds
            // 300x300 and a 200x100 drawable, the ratios are 1.5 and 3, so the scale is 1.5 and
            // the result is 300x150 plus padding.
            if (fixWidthToRatio && fixHeightToRatio) {

                final double width = drawable.getIntrinsicWidth();
                final double height = drawable.getIntrinsicHeight();

                if (width > 0 && height > 0) {

                    // Bounds go negative when padding exceeds the spec size, and abs keeps the
                    // scale non-negative in that case.
                    final double widthRatio = Math.abs(boundWidth / width);
                    final double heightRatio = Math.abs(boundHeight / height);

                    final double scale = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values.
                    final int newWidth = (int) ((width * scale) + 0.5) + horizontalPadding;
                    final int newHeight = (int) ((height * scale) + 0.5) + verticalPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                }
            } else if (fixWidthToRatio) {

                final double width = drawable.getIntrinsicWidth();

                if (width > 0) {

                    final double height = drawable.getIntrinsicHeight();
                    // Height follows the bound width while the width spec stays as given. For a
                    // bound width of 300 and a 200x100 drawable, the new height is 150 plus
                    // vertical padding.
                    final int newHeight = (int) (((boundWidth * height) / width) + 0.5) + verticalPadding;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                }
            } else if (fixHeightToRatio) {

                final double height = drawable.getIntrinsicHeight();

                if (height > 0) {

                    final double width = drawable.getIntrinsicWidth();
                    // Width follows the bound height; for a bound height of 150 and a 200x100
                    // drawable, the new width is 300 plus horizontal padding.
                    int newWidth = (int) (((width * boundHeight) / height) + 0.5) + horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                }
            }
        }

        // With no drawable, a non-positive intrinsic size or no mask bits set, the original specs
        // reach ImageView unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
