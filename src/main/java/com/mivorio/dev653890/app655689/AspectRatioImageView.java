package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView <br><br>
 * ImageView that has extra capabilities, including<br>
 * <ul>
 *     <li>Allow calculation of width and height individually from the parent's width and height</li>
 *     <li>Allow setting of scale factors</li>
 * </ul><br>
 * This class extends ImageView. Extensions to the XML namespace for this class are in the styleable
 * group "AspectRatioImageView".
 */
public class AspectRatioImageView extends ImageView {

    /**
     * All set once from XML attributes and fixed for the view's lifetime.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Creates the view with no default style.
     *
     * @param context The current context
     * @param attrs Any attributes that are passed from the XML layout for ImageView
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the view and reads the fit mode, the parent to fit and the scale factors.
     * @param context The current context
     * @param attrs Any attributes that are passed from the XML layout for ImageView
     * @param defStyle  Style information if passed otherwise zero
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        TypedArray aImg = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView,defStyle, 0);

        // fit is a bit mask: bit 1 fits width, bit 2 fits height, and 3 fits both. The
        // default 0 fits neither.
        fitWidth = (aImg.getInt(R.styleable.AspectRatioImageView_fit,0) & 1) == 1 ;
        fitHeight = (aImg.getInt(R.styleable.AspectRatioImageView_fit,0) & 2) == 2 ;
        // -1 means no parent id, which turns off parent-size limiting.
        parentId = aImg.getResourceId(R.styleable.AspectRatioImageView_parentId,View.NO_ID);
        // Both ratios default to 1. With both at 1, the parent is never looked up.
        widthRatio = aImg.getFloat(R.styleable.AspectRatioImageView_widthRatio,1);
        heightRatio = aImg.getFloat(R.styleable.AspectRatioImageView_heightRatio,1);

        // Must come after every read from aImg.
        aImg.recycle();


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();

        // These are content sizes with padding removed. They can be negative if the padding
        // exceeds the spec size.
        double vWidth = MeasureSpec.getSize(widthMeasureSpec) - padH;
        double vHeight = MeasureSpec.getSize(heightMeasureSpec) - padV;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find parent; stop at the view root, whose parent is not a View
            View parent = getParent() instanceof View ? (View) getParent() : null;

            // Walks up through the ancestors. If none has parentId, parent ends null and no limit
            // applies.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }

            // Limit the size by the parent's size if present
            if (parent != null) {
                ViewGroup.LayoutParams lp = parent.getLayoutParams();

                if (lp != null) {
                    double pLimit;
                    double pLimitH;

                    // A positive fixed layout size is used directly. MATCH_PARENT, WRAP_CONTENT or
                    // 0 fall back to the parent's last measured size. Example: width 400, ratio
                    // 0.5, padH 20 gives pLimit 180.
                    if (lp.width > 0) {
                        pLimit = (lp.width * widthRatio - padH);
                    } else {
                        pLimit = (parent.getMeasuredWidth() * widthRatio - padH);
                    }

                    if (lp.height > 0) {
                        pLimitH = (lp.height * heightRatio - padV);
                    } else {
                        pLimitH = (parent.getMeasuredHeight() * heightRatio - padV);
                    }

                    // Limits only shrink the size. A non-positive limit is ignored.
                    if (pLimit > 0 && vWidth > pLimit) {
                        vWidth = pLimit;
                    }
                    if (pLimitH > 0 && vHeight > pLimitH) {
                        vHeight = pLimitH;
                    }
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (fitWidth && fitHeight) { // Fit both sides, scale image
                double imgWidth = d.getIntrinsicWidth();
                double imgHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the default measuring is used.
                if (imgWidth > 0 && imgHeight > 0) {

                    double scaleWidth = Math.abs(vWidth/imgWidth);
                    double scaleHeight = Math.abs(vHeight/imgHeight);

                    // The smaller scale keeps the image inside both bounds. Example: a 300x200
                    // area with a 100x100 image gives scale 2, so 200x200 plus padding.
                    double scale = (Math.min(scaleWidth,scaleHeight));

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int newWidth =  (int) ((imgWidth * scale) + 0.5) + padH;
                    int newHeight = (int) ((imgHeight * scale) + 0.5) + padV;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (fitWidth) {
                double imgWidth = d.getIntrinsicWidth();

                if (imgWidth > 0) {
                    double imgHeight = d.getIntrinsicHeight();

                    // Height follows the width at the image's aspect ratio, and the width spec
                    // passes through unchanged. Example: vWidth 300 and a 600x400 image give 200 +
                    // padV.
                    int newHeight = (int) (vWidth * imgHeight / imgWidth + 0.5) + padV;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (fitHeight) {
                double imgHeight = d.getIntrinsicHeight();

                if (imgHeight > 0) {
                    double imgWidth = d.getIntrinsicWidth();

                    // Width follows the height at the image's aspect ratio. Example: vHeight 200
                    // and a 600x400 image give 300 + padH.
                    int newWidth = (int) (vHeight * imgWidth / imgHeight + 0.5) + padH;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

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
