package com.ellelor.mlbbnewheroringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import res.Styleable;

/**
 * Stretches images to the largest dimension available based on the aspect
 * ratio. The view will try to maintain its width and/or height ratio by
 * auto-resizing itself (ignoring padding) -- similar to how wrap_content works
 * on a TextView.<br/><br/>
 *
 * The actual height this view will use is {@code dimension * ratio}. If the
 * computed actual height is greater than the max height available for the view,
 * then the width will also be shrunk down by the same scale factor: {@code width
 * * (height / actual height)}. Since we can't force another parent to resize
 * this view, we won't exceed max height unless the ratio given is greater than
 * 1.0.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    private final double widthRatio;
    private final double heightRatio;

    private final int parentViewId;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                Styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x0001 of attribute 0 turns on width-from-height and bit 0x0002 turns on
        // height-from-width, so a value of 3 turns on both.
        widthFromHeight = (attributes.getInt(0, 0) & 0x0001) == 0x0001;
        heightFromWidth = (attributes.getInt(0, 0) & 0x0002) == 0x0002;
        parentViewId = attributes.getResourceId(2, -1);

        widthRatio = (double) attributes.getFloat(3, 1.0f);
        heightRatio = (double) attributes.getFloat(1, 1.0f);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The parent chain is only walked when a reference id is set and at least one ratio
        // differs from 1.0, because at 1.0/1.0 the cap could not shrink below the spec anyway.
        if (parentViewId != -1 && (widthRatio != 1.f || heightRatio != 1.f)) {
            // walk up the parent chain looking for the reference view
            ViewParent inParent = this.getParent();

            while (inParent != null) {
                if (inParent instanceof View) {
                    View parent = (View) inParent;

                    if (parent.getId() == parentViewId) {
                        // found the view, check layout params
                        ViewGroup.LayoutParams params = parent.getLayoutParams();

                        double parentWidth = 0;
                        double parentHeight = 0;

                        if (params != null) {
                            // layout params could be FILL_PARENT, WRAP_CONTENT,
                            // or specific dimension.
                            if (params.width > 0) {
                                // A fixed layout size takes priority over the measured size. For
                                // example, width 400 with ratio 0.5 and padding 20 gives a cap of
                                // 180.
                                parentWidth = (params.width * widthRatio)
                                        - paddingWidth;
                            } else { // use measured width as the base
                                // For match_parent or wrap_content the params value is not
                                // positive, so the parent's last measured size is used instead.
                                // That size may be 0 before the parent's first measure.
                                parentWidth = (parent.getMeasuredWidth() * widthRatio)
                                        - paddingWidth;
                            }

                            if (params.height > 0) {
                                parentHeight = (params.height * heightRatio)
                                        - paddingHeight;
                            } else {
                                parentHeight = (parent.getMeasuredHeight() * heightRatio)
                                        - paddingHeight;
                            }

                            // A cap of 0 or less means no usable reference size, so the
                            // spec-derived value is kept.
                            if (parentHeight > 0 && height > parentHeight) {
                                height = parentHeight;
                            }

                            if (parentWidth > 0 && width > parentWidth) {
                                width = parentWidth;
                            }
                        }

                        // The search stops at the first ancestor with a matching id, even when it
                        // has no layout params.
                        break;
                    }

                    // keep walking up
                    inParent = parent.getParent();
                } else {
                    // A non-View parent, such as the view root, ends the walk without finding the
                    // reference.
                    inParent = null;
                }
            }
        }


        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (widthFromHeight && heightFromWidth) {
                double dWidth = drawable.getIntrinsicWidth();
                double dHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size, such as a plain color, fall back to normal
                // measuring and avoid dividing by zero.
                if (dWidth <= 0 || dHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Scaling by the smaller factor fits the whole drawable inside both limits. For
                // example, a 100x50 drawable in a 300x300 space uses scale 3 and measures 300x150
                // plus padding.
                double widthScale = Math.abs(width / dWidth);
                double heightScale = Math.abs(height / dHeight);

                double scale = Math.min(widthScale, heightScale);

                super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth
                                + (int) (dWidth * scale + 0.5), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(paddingHeight
                                + (int) (dHeight * scale + 0.5), MeasureSpec.EXACTLY));
            } else if (widthFromHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Despite its name, this value is the computed height: intrinsic height scaled by
                // width over intrinsic width. For example, 200x100 at width 400 gives 200.
                int childWidth = (int) (drawable.getIntrinsicHeight() * width / intrinsicWidth + 0.5);

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingHeight
                        + childWidth, MeasureSpec.EXACTLY));
            } else if (heightFromWidth) {
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Despite its name, this value is the computed width: intrinsic width scaled by
                // height over intrinsic height, with 0.5 added to round to nearest.
                int childWidth = (int) (drawable.getIntrinsicWidth() * height / intrinsicHeight + 0.5);

                super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth
                        + childWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


    }

}
