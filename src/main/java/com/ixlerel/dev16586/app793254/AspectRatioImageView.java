/*
 * ImageView that measures itself to keep its drawable's aspect ratio, using a bit set read from
 * XML. Setting one bit derives one side from the other. Setting both bits fits the drawable into
 * both sides. An optional ancestor id with width and height ratios first caps the available
 * content space at a fraction of that ancestor's size. Padding is removed before scaling and added
 * back to the exact measure specs passed to ImageView.onMeasure.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * -1 means no ancestor is named, so no cap applies.
     */
    private final int ratioParentId;
    /**
     * With both ratios left at 1.0, the ancestor cap is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 1 derives height from width, 2 derives width from height, and
        // 3 fits both. With 0, measuring is plain ImageView.
        ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingsW = getPaddingLeft() + getPaddingRight();
        int paddingsH = getPaddingTop() + getPaddingBottom();

        // Content space inside the padding. It can be negative when the padding exceeds the spec
        // size.
        double scaledWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingsW;
        double scaledHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingsH;

        // Limit the available size to a fraction of the chosen ancestor's size
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            // Walks up the ancestors and stops at the first one whose id matches; if none matches,
            // the size is not capped.
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null) {
                        double parentWidth = -1;
                        // A fixed layout size takes precedence; MATCH_PARENT or WRAP_CONTENT are
                        // not positive, so the ancestor's last measured size is used instead. For
                        // example, 1000 wide with widthRatio 0.5 and 20 padding gives a cap of
                        // 480.
                        if (parentParams.width > 0)
                            parentWidth = parentParams.width * widthRatio - paddingsW;
                        else
                            parentWidth = parent.getMeasuredWidth() * widthRatio - paddingsW;

                        double parentHeight = -1;
                        if (parentParams.height > 0)
                            parentHeight = parentParams.height * heightRatio - paddingsH;
                        else
                            parentHeight = parent.getMeasuredHeight() * heightRatio - paddingsH;

                        // The cap only shrinks the space, and a cap of zero or less is ignored.
                        if (parentWidth > 0 && scaledWidth > parentWidth)
                            scaledWidth = parentWidth;

                        if (parentHeight > 0 && scaledHeight > parentHeight)
                            scaledHeight = parentHeight;
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else if (ratioFromWidth && ratioFromHeight) {
            double wWidth = drawable.getIntrinsicWidth();
            double wHeight = drawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report zero or less, so the default measuring is
            // used for them.
            if (wWidth > 0 && wHeight > 0) {
                double wRatio = scaledWidth / wWidth;
                double hRatio = scaledHeight / wHeight;
                // A side left unspecified, as in a scrolling container, does not limit the scale.
                if (hMode == MeasureSpec.UNSPECIFIED)
                    hRatio = wRatio;
                if (wMode == MeasureSpec.UNSPECIFIED)
                    wRatio = hRatio;
                // Uses one uniform scale that fits both sides. For example, 300x300 space and a
                // 200x100 drawable give ratios 1.5 and 3, so 1.5 is used and the result is 300x150
                // plus padding. Padding larger than the space leaves no room for the image.
                double ratio = Math.max(0, Math.min(wRatio, hRatio));

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (ratio * wWidth + 0.5) + paddingsW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (ratio * wHeight + 0.5) + paddingsH, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (ratioFromWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();

            if (intrinsicWidth > 0) {
                // The height follows the possibly capped width, while the width spec itself passes
                // through unchanged. For example, 400 content width and a 200x100 drawable give a
                // height of 200 plus padding; the 0.5 rounds to the nearest pixel.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (scaledWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingsH, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (ratioFromHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // Mirror of the width case: width is derived from the height, and the height spec
            // stays unchanged.
            if (intrinsicHeight > 0)
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scaledHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingsW, MeasureSpec.EXACTLY), heightMeasureSpec);
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // With the adjust bits at 0, measuring is left to ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
